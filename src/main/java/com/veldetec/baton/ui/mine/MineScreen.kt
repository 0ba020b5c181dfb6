/*
 * Renders the "mine" tab as one vertically scrolling column: a header card with the signed-in
 * user's email and its initial, then six tappable rows built by MineLink. Each row opens a page by
 * setting a flag on Shell to true. The user comes from the cloud user flow. The pending-memory
 * count is refetched whenever Shell.memoryOpen changes, so opening or closing the memory page
 * refreshes the badge on the memory row.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.BleedRow
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

import java.util.Locale

/** 「我」：用户头卡片 + 6 个文字抬头入口（纯正文，无图标槽）。 */
@Composable
fun MineScreen() {
    val container = StudioApp.container
    val user by container.cloud.user.collectAsState()
    // Collected only to key the effect below; the layout never reads its value.
    val memoryOpen by com.veldetec.baton.ui.app.Shell.memoryOpen.collectAsState()
    // 「新记」= 待确认记忆条数（pending），记忆页开关后刷新
    val memPending = remember { mutableIntStateOf(0) }
    // Keyed on memoryOpen, so the fetch runs on first composition and again on every open or close
    // of the memory page; a change of key cancels any run still in progress.
    LaunchedEffect(memoryOpen) {
        // A failed fetch sets 0, which hides the badge instead of keeping an old count.
        memPending.intValue = try {
            container.cloud.listYuanMemories("pending").size
        } catch (e: Exception) {
            0
        }
    }

    Column(Modifier
        .fillMaxSize()
        .background(StudioColors.bg)
        .verticalScroll(rememberScrollState())) {
        // 用户头（整宽出血 surface）
        BleedSection {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(StudioColors.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null user, a null email or an empty email all fall back to "?".
                    // Locale.ROOT keeps the uppercasing independent of the device locale, so
                    // "alice@…" always gives "A".
                    val initial = user?.email?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
                    Text(initial, color = StudioColors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives this column the width left after the avatar and spacer, so a
                // long email is cut to one ellipsized line rather than widening the row.
                Column(Modifier.weight(1f)) {
                    Text("登录账号", color = StudioColors.muted, fontSize = 12.sp)
                    Text(
                        user?.email ?: "未登录",
                        color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }

        SectionGap()
        // 文字抬头入口列表（整宽行 · hairline 分隔）
        BleedSection {
            // A click only flips a Shell flag; whatever observes that flag shows the page.
            MineLink("订阅与追踪", "订阅源、事件追踪，都在这儿管") { com.veldetec.baton.ui.app.Shell.subsOpen.value = true }
            InsetDivider()
            // Only this row passes a count; every other row keeps the default 0 and never shows a
            // badge.
            MineLink("我的记忆", "小元记住的事，等你把关", memPending.intValue) { com.veldetec.baton.ui.app.Shell.memoryOpen.value = true }
            InsetDivider()
            MineLink("自定义功能", "出刊时间、笔记开关、应用锁") { com.veldetec.baton.ui.app.Shell.customOpen.value = true }
            InsetDivider()
            MineLink("执行动作", "发件设置、Server酱") { com.veldetec.baton.ui.app.Shell.execOpen.value = true }
            InsetDivider()
            MineLink("账号设置", "预算、余额、账号") { com.veldetec.baton.ui.app.Shell.accountSettingsOpen.value = true }
            InsetDivider()
            MineLink("授权账号", "登录态与状态一览") { com.veldetec.baton.ui.app.Shell.accountsOpen.value = true }
        }
        // Fixed 24dp tail so the last row does not sit flush with the end of the scroll.
        Box(Modifier.fillMaxWidth().height(24.dp))
    }
}

/** 文字抬头入口：标题 + 副文 + 可选角标 + 尾部 chevron；用于 MineScreen 列表。 */
@Composable
private fun MineLink(title: String, subtitle: String, badge: Int = 0, onClick: () -> Unit) {
    BleedRow(vertical = 13.dp, onClick = onClick) {
        Column(Modifier.weight(1f)) {
            Text(title, color = StudioColors.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = StudioColors.muted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // Shown only for a positive count; 3 pending gives "新记 3 条", while 0 shows nothing.
        if (badge > 0) Badge("新记 $badge 条", BadgeTone.Accent)
        // A null content description leaves the chevron without a spoken label; the row's title
        // and subtitle carry the meaning.
        Icon(Lc.chevronRight, null, Modifier.padding(start = 10.dp).size(18.dp), tint = StudioColors.muted)
    }
}
