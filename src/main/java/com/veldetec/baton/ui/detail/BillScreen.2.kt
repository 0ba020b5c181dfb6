/*
 * Renders a scrollable billing page with the chip balance, an optional status line, savings for
 * this session, today and all time, the receipt list, and a top-up area with code entry and a
 * staged confirmation bar. All values are held in Compose state local to this call, and refresh()
 * updates them. It runs on entry, again when any effect key changes, and from CodeInput's callback
 * after a code is submitted.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.baton.core.cloud.BillView
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.ReceiptsData
import com.veldetec.baton.core.cloud.TaskReceipt
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.staffd.UsageView
import kotlin.math.max
import kotlin.math.min

@Composable
fun BillScreen(
  cloudClient: CloudClient,
  staffdClient: StaffdClient,
  latestTastePaid: Boolean,
  contentPadding: PaddingValues,
  modifier: Modifier = Modifier,
) {
  // State is remembered across recompositions but resets when BillScreen leaves the tree. bill
  // starts as a default BillView and billUsage as null, so the first frame shows those defaults.
  var billBusy by remember { mutableStateOf(false) }
  var billText by remember { mutableStateOf("") }
  var bill by remember { mutableStateOf(BillView()) }
  var receipts by remember { mutableStateOf(emptyList<TaskReceipt>()) }
  var total by remember { mutableStateOf(0L) }
  var billUsage by remember { mutableStateOf<UsageView?>(null) }
  // topupStage drives the confirmation bar below. Any value of 0 or more shows it, only 5 enables
  // its button, and clicking that button sets -1 to hide the bar.
  var topupStage by remember { mutableStateOf(0) }
  var usageText by remember { mutableStateOf("") }

  // Keyed on both clients and latestTastePaid, so a change to any key cancels a running refresh
  // and starts a new one.
  LaunchedEffect(cloudClient, staffdClient, latestTastePaid) {
    refresh()
  }
  Column(
    modifier = modifier.fillMaxSize().padding(contentPadding).padding(16.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(text = "余额", style = MaterialTheme.typography.titleLarge)
    Text(text = "${bill.balance} 芯片", style = MaterialTheme.typography.headlineSmall)
    if (billText.isNotEmpty()) Text(text = billText, color = accentColor())

    // 会话明细：本轮、今日和总共省下的（来自 staffd，未拿到就不占位）
    val usage = billUsage
    // Null means no usage view has been set yet, and hasData false rules out an empty one, so in
    // either case the card takes no space.
    if (usage != null && usage.hasData) {
      SectionCard("会话明细") {
        Text(
          text = "本轮省了 ${usage.thisSession.saved} 芯片 / 接手 ${usage.thisSession.taken}",
          style = MaterialTheme.typography.bodyMedium,
        )
        Text(
          text = "今日省了 ${usage.today.saved} 芯片 / 接手 ${usage.today.taken}",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
          text = "总共省了 ${usage.allTime.saved} 芯片 / 接手 ${usage.allTime.taken}",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }

    Text(text = "使用记录", style = MaterialTheme.typography.titleMedium)
    if (receipts.isEmpty()) {
      Text(text = "暂无使用记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
      Text(
        text = buildString {
          // Every receipt line gets a trailing newline, including the last one.
          for (line in receipts) {
            append(formatReceiptLine(line))
            append('\n')
          }
        },
      )
      // total counts all receipts while the list may hold fewer. With 20 loaded and a total of 57
      // the note appears; equal counts show nothing.
      if (total > receipts.size) {
        Text(
          text = "显示最新 ${receipts.size} 条，共 $total 条",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }

    HorizontalDivider()
    Text(text = "充值", style = MaterialTheme.typography.titleMedium)
    Text(text = "充值码只保存在阿里云账户，小龙虾只是发起兑换，不保存未兑换的原始码。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    CodeInput(refresh = { refresh() })
    AgreementSection(LeSloth.AGREEMENT_URL)
    // 阶段条：入账确认
    if (topupStage >= 0) {
      // The title index is clamped into the label list, so a stage past its end reuses the last
      // label.
      BatonButton(
        onClick = { topupStage = -1 },
        enabled = topupStage == 5,
        title = topupLabels.getOrElse(topupStage.coerceIn(0, topupLabels.size - 1)) { "" },
        modifier = Modifier.fillMaxWidth(),
      )
      if (topupStage < 5) {
        // Progress is the stage clamped to 0..5 and divided by 5, so stage 2 fills 0.4. The bar
        // disappears at stage 5, leaving only the enabled button.
        LinearProgressIndicator(
          progress = { min(max(topupStage, 0), 5) / 5f },
          modifier = Modifier.fillMaxWidth().height(10.dp),
        )
      }
    }
  }
}
