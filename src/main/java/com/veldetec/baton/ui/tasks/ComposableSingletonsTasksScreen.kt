/*
 * Holds six fixed pieces of Compose content, each a lambda with a ColumnScope receiver. Each
 * lambda is created once when the object initializes, so every use shares the same instance. The
 * blocks are loading and empty states for projects and computers, a hint about templates, and a
 * tappable timer entry. Only two blocks act on input: each sets a flag in Shell to true on click,
 * either chatOpen or timerOpen, and leaves the response to whatever reads that flag.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.theme.StudioColors

internal object ComposableSingletonsTasksScreen {
  @JvmField
  val `lambda-1`: @Composable (ColumnScope.() -> Unit) = {
            Text(
            "正在读取项目…",
            style = TBody,
            color = StudioColors.muted,
        )
        }

  /**
   * In the empty-projects block, clickable comes before padding in the modifier chain, so the top
   * and bottom padding of the last line also count as tap area.
   */
  @JvmField
  val `lambda-2`: @Composable (ColumnScope.() -> Unit) = {
        Text("还没有项目", style = TTitle, color = StudioColors.ink)
        Text(
            "在电脑上授权一个文件夹，它就是一个项目，交代的事小元直接在那台电脑上办。",
            style = TBody,
            color = StudioColors.muted,
            modifier = Modifier.padding(top = Hs.gapBlock),
        )
        // 引导去对话
        Text(
            "或者直接跟小元说句话 →",
            style = TBody,
            color = StudioColors.accent,
            fontWeight = FontWeight.SemiBold,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { Shell.chatOpen.value = true }
                    .padding(top = Hs.gapPara, bottom = Hs.gapTight),
        )
        }

  /**
   * The template hint is text only and handles no input.
   */
  @JvmField
  val `lambda-3`: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "任务跑通后在对话里点「存为模板」，这里就能一键再跑。",
            style = TBody,
            color = StudioColors.muted,
        )
        }

  /**
   * The whole full-width Row is one click target, including the icon and chevron, and a click sets
   * Shell.timerOpen to true.
   */
  @JvmField
  val `lambda-4`: @Composable (ColumnScope.() -> Unit) = {
            Row(
            Modifier
                .fillMaxWidth()
                .clickable { Shell.timerOpen.value = true },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 图标方块
            Box(
                Modifier
                    .size(Hs.box)
                    .clip(RoundedCornerShape(10.dp))
                    .background(StudioColors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description leaves this icon unannounced by accessibility
                // services, so the texts beside it carry the meaning.
                Icon(Lc.clock, null, modifier = Modifier.size(20.dp), tint = StudioColors.accent)
            }
            // The text column after this spacer has weight 1f, so it takes the width left after
            // the box, spacer and chevron. This keeps the chevron at the row's end.
            Spacer(Modifier.width(10.dp))
            // 右列：标题 + 副标题
            Column(Modifier.weight(1f)) {
                Text("到点自动帮你干活", style = TTitle, color = StudioColors.ink)
                Text(
                    "每天自动帮你看资讯，跑完看结果。",
                    style = TBody,
                    color = StudioColors.muted,
                    modifier = Modifier.padding(top = Hs.gapTight),
                )
            }
            Icon(Lc.chevronRight, null, modifier = Modifier.padding(start = 8.dp).size(18.dp), tint = StudioColors.muted)
        }
        }

  /**
   * The computer blocks match the project loading and empty blocks in style, but they have no
   * clickable line.
   */
  @JvmField
  val `lambda-5`: @Composable (ColumnScope.() -> Unit) = {
            Text(
            "正在读取电脑…",
            style = TBody,
            color = StudioColors.muted,
        )
        }

  @JvmField
  val `lambda-6`: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "还没有归属于你的电脑",
            style = TTitle,
            color = StudioColors.ink,
        )
        Text(
            "装上桌面端并登录，这台电脑就归你账号，手机直接管它的文件。",
            style = TBody,
            color = StudioColors.muted,
            modifier = Modifier.padding(top = Hs.gapBlock),
        )
        }
}
