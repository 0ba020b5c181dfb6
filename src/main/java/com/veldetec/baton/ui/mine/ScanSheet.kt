/*
 * Shows a modal bottom sheet that lists accounts recognized for one kind and lets the user check
 * some and subscribe to them. The caller owns all state: the picks and their checked flags, the
 * busy flag and the progress count. This composable only reports taps through onToggle (with the
 * row index), onToggleAll, onConfirm and onClose. While busy is true, back, scrim taps, the close
 * button, row toggles and both buttons are all disabled, so a running batch can't be interrupted
 * from this sheet.
 */
package com.veldetec.baton.ui.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.core.fmt.subTypeLabel
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.OutlineButton
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.theme.StudioColors

@Composable
fun ScanSheet(
  visible: Boolean,
  kind: String,
  picks: List<ScanPick>,
  note: String,
  truncated: Boolean,
  busy: Boolean,
  total: Int,
  alreadySubbed: (String) -> Boolean,
  pickLocked: (ScanPick) -> Boolean,
  onToggle: (Int) -> Unit,
  onToggleAll: () -> Unit,
  onConfirm: () -> Unit,
  onClose: () -> Unit,
) {
  // Returning early emits nothing, so the BackHandler below is registered only while the sheet is
  // shown.
  if (!visible) return
  // When busy, the handler is disabled and back presses go to whatever other handler is
  // registered, not to onClose.
  BackHandler(enabled = !busy, onBack = onClose)

  // This count drives both the confirm label and whether confirm is enabled. Locked picks add to
  // it only if the caller marked them checked.
  val checked = picks.count { it.checked }

  // The full-screen scrim closes the sheet on a tap outside the panel, with no ripple. While busy,
  // the tap is consumed but does nothing.
  Box(
    Modifier
      .fillMaxSize()
      .background(Color(0x730E1626))
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
      ) { if (!busy) onClose() },
    contentAlignment = Alignment.TopStart,
  ) {
    // The empty clickable on the panel consumes taps so they don't fall through to the scrim and
    // close the sheet. Padding is applied before imePadding and navigationBarsPadding, so those
    // insets are added on top of the content padding.
    Column(
      Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .heightIn(max = 680.dp)
        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .background(StudioColors.card)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
        .padding(horizontal = 16.dp, vertical = 14.dp)
        .imePadding()
        .navigationBarsPadding(),
    ) {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The title counts every recognized pick, not just the checked ones, and names the kind
        // through subTypeLabel.
        Text(
          "认出 ${picks.size} 个「${subTypeLabel(kind)}」",
          modifier = Modifier.weight(1f),
          color = StudioColors.ink,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
        )
        Box(
          Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Color(0xFFEEF0F3))
            .clickable(enabled = !busy, onClick = onClose),
          contentAlignment = Alignment.Center,
        ) {
          Icon(Lc.x, "关闭", Modifier.size(14.dp), tint = StudioColors.muted)
        }
      }

      if (note.isNotEmpty()) HintText(note, modifier = Modifier.padding(top = 6.dp))
      // The truncated flag only shows this fixed warning; the list still holds exactly what the
      // caller passed in picks.
      if (truncated) {
        Text(
          "账号太多，只认了前 50 个。",
          modifier = Modifier.padding(top = 6.dp),
          color = StudioColors.warn,
          fontSize = 13.sp,
          lineHeight = 22.sp,
        )
      }

      // 可滚动的认出列表
      Column(
        Modifier
          .weight(1f, fill = false)
          .padding(top = 4.dp)
          .verticalScroll(rememberScrollState()),
      ) {
        // The index given to onToggle is the position in picks, so the caller must toggle by index
        // in the same list order.
        picks.forEachIndexed { i, p ->
          val locked = pickLocked(p)
          // Locked rows stay visible but aren't clickable, and they use a muted colour and lighter
          // weight.
          Row(
            Modifier
              .fillMaxWidth()
              .heightIn(min = 46.dp)
              .clickable(enabled = !locked && !busy) { onToggle(i) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            val checkModifier = if (p.checked) {
              Modifier.background(StudioColors.accent)
            } else {
              Modifier
                .background(StudioColors.card)
                .border(1.5.dp, Color(0xFFC9CFDA), RoundedCornerShape(4.dp))
            }
            Box(
              Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(4.dp))
                .then(checkModifier),
              contentAlignment = Alignment.Center,
            ) {
              if (p.checked) Icon(Lc.check, null, Modifier.size(14.dp), tint = Color.White)
            }
            Text(
              p.name,
              modifier = Modifier.weight(1f),
              color = if (locked) StudioColors.muted else StudioColors.ink,
              fontSize = 15.sp,
              fontWeight = if (locked) FontWeight.Medium else FontWeight.SemiBold,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
            // The first matching branch wins, so an already-subscribed name always gets the dim
            // badge. For stock, the feed_url itself becomes the badge text; a stock pick with a
            // null or empty feed_url gets the warning badge. For other kinds, a non-empty feed_url
            // shows the auto-fetch badge; without one, wechat_mp shows the waiting badge and any
            // other kind shows the manual badge.
            when {
              alreadySubbed(p.name) -> Badge("已订阅", BadgeTone.Dim)
              kind == "stock" -> if (p.feed_url.isNullOrEmpty()) {
                Badge("没对上字典", BadgeTone.Warn)
              } else {
                Badge(p.feed_url, BadgeTone.Ok)
              }
              else -> if (!p.feed_url.isNullOrEmpty()) Badge("可自动拉取", BadgeTone.Ok)
                else if (kind == "wechat_mp") Badge("等接通", BadgeTone.Dim)
                else Badge("手动推荐", BadgeTone.Dim)
            }
          }
        }
      }

      Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Locked picks never get checked, so they count as checked here. With an empty list the
        // label reads "全不选"; Confirm stays disabled because checked is 0.
        OutlineButton(
          if (picks.all { it.checked || pickLocked(it) }) "全不选" else "全选",
          enabled = !busy,
          onClick = onToggleAll,
        )
        // While busy, the label shows caller-supplied progress against the checked count: total 3
        // with 8 checked reads 正在订阅 3/8….
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          PrimaryButton(
            if (busy) "正在订阅 $total/$checked…" else "订阅所选（$checked）",
            enabled = checked > 0 && !busy,
            onClick = onConfirm,
          )
        }
      }
    }
  }
}
