package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.fmt.whyLabel
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.GhostTone
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

// Detail of one digest entry: its text and the action buttons.
@Composable
private fun ItemDetail(
    item: CloudDigestItem,
    source: String,
    note: String?,
    remembered: Boolean,
    watching: Boolean,
    onAction: (String) -> Unit,
    onValuable: () -> Unit,
    onMute: () -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFFAFAF6))
            .padding(horizontal = StudioLayout.gutter, vertical = 14.dp),
    ) {
        if (item.summary.isNotEmpty()) {
            Text(item.summary, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 24.sp)
        }
        // "为什么看"：有则在详情里显示
        if (item.why.isNotEmpty()) {
            Text(
                "${whyLabel(item.why)}：${item.why}",
                color = StudioColors.muted,
                fontSize = 13.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // 来源与时间——小字
        val time = itemTime(item.published_at)
        // The separator is dropped when itemTime returns empty, so the line never ends in a
        // dangling dot.
        val line = if (time.isEmpty()) "来自 $source" else "来自 $source · $time"
        Text(
            line,
            color = StudioColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // 操作按钮：记住 / 追踪 / 交给小元
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled once remembered, so this button never un-remembers. The caller must
            // re-render with remembered=true, or the button stays tappable.
            GhostButton(
                if (remembered) "已记住" else "记住", Modifier.weight(1f),
                tone = if (remembered) GhostTone.Good else GhostTone.Plain, enabled = !remembered,
                onClick = { onAction("remember") },
            )
            // Same one-way rule as remember: once watching is true, the button is disabled and
            // shows the Good tone.
            GhostButton(
                if (watching) "追踪中" else "追踪", Modifier.weight(1f),
                tone = if (watching) GhostTone.Good else GhostTone.Plain, enabled = !watching,
                onClick = { onAction("watch") },
            )
            // The action keys "remember", "watch" and "ask" are plain strings that the onAction
            // handler must match.
            GhostButton(
                "交给小元", Modifier.weight(1f),
                onClick = { onAction("ask") },
            )
        }
        // 反馈：有价值 / 别再推这类，另有读原文
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both feedback buttons stay enabled, so tapping one again fires its callback again.
            // Only the tone reflects item.feedback.
            GhostButton(
                "有价值", Modifier.weight(1f),
                tone = if (item.feedback == "valuable") GhostTone.Good else GhostTone.Plain,
                onClick = onValuable,
            )
            GhostButton(
                "别再推这类", Modifier.weight(1f),
                tone = if (item.feedback == "mute") GhostTone.Bad else GhostTone.Plain,
                onClick = onMute,
            )
            // With no url this row splits into two equal halves instead of three thirds, because
            // each button has weight 1f.
            if (item.url.isNotEmpty()) {
                GhostButton("读原文", Modifier.weight(1f), onClick = onOpen)
            }
        }
        // 附注文本（如有）
        if (note != null) {
            Text(
                note,
                color = StudioColors.ink,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
