package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.fmt.shortStamp
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.theme.StudioColors

// History panel: header, error/loading/empty states, and past sessions grouped by age.
@Composable
private fun SessionsPanel(
    sessions: List<ChatRepository.SessionMeta>?,
    error: String,
    loading: Boolean,
    isSelected: (String) -> Boolean,
    onRetry: () -> Unit,
    onCollapse: () -> Unit,
    onSelect: (String) -> Unit,
    onDelete: (ChatRepository.SessionMeta) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(StudioColors.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(StudioColors.card).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "会话记录",
                color = StudioColors.ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            IconButton(Lc.x, contentDescription = "收起", onClick = onCollapse)
        }
        // heightIn(min = 1.dp) makes this a 1dp divider line.
        Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(StudioColors.line))

        // The navigation bar inset sits inside the scrolling area, so the last row can scroll
        // clear of the bar.
        Column(
            Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState()),
        ) {
            Column(Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                // Order matters: an error hides the loading and list states, and loading hides any
                // list already held.
                when {
                    error.isNotEmpty() -> {
                        Text(error, color = StudioColors.muted, fontSize = 13.5.sp,
                            modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // A 999dp corner radius turns the box into a pill. Clipping comes
                            // before clickable so the ripple stays inside the pill, and padding
                            // comes after it so the whole pill is tappable.
                            Box(
                                Modifier.clip(RoundedCornerShape(999.dp)).background(StudioColors.card)
                                    .border(1.dp, StudioColors.line, RoundedCornerShape(999.dp))
                                    .clickable(onClick = onRetry).padding(horizontal = 16.dp, vertical = 5.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { Text("再试一次", color = StudioColors.accent, fontSize = 13.sp) }
                        }
                    }
                    loading -> Text("翻会话记录…", color = StudioColors.muted, fontSize = 13.5.sp,
                        modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                    // isNullOrEmpty lets the else branch use sessions as non-null without a check.
                    sessions.isNullOrEmpty() -> Text("还没有历史会话，说上一句就有了", color = StudioColors.muted,
                        fontSize = 13.5.sp, modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                    else -> {
                        listOf("今天", "7 天内", "更早").forEachIndexed { gi, gTitle ->
                            val group = sessions.filter { ChatRepository.sessionGroup(it.updatedAt / 1000) == gi }
                            if (group.isNotEmpty()) {
                                Text(gTitle, color = StudioColors.muted, fontSize = 12.sp,
                                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
                                // Every session is filtered once per group, so the list is scanned
                                // three times and each session lands in at most one group.
                                group.forEach { su ->
                                    val cur = isSelected(su.id)
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .background(if (cur) StudioColors.accentSoft else Color.Transparent)
                                            .clickable { onSelect(su.id) }
                                            .padding(start = 16.dp, top = 7.dp, bottom = 7.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // weight(1f) gives the title only the leftover width, so a
                                        // long title is cut to one line with an ellipsis and the
                                        // stamp and delete button keep their size.
                                        Text(
                                            su.goal.ifEmpty { "（没留第一句）" },
                                            color = if (cur) StudioColors.accent else StudioColors.ink,
                                            fontSize = 14.5.sp,
                                            fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                        Text(shortStamp(su.updatedAt * 1000), color = StudioColors.muted, fontSize = 12.sp,
                                            modifier = Modifier.padding(horizontal = 10.dp))
                                        // This inner clickable takes the tap, so deleting a row
                                        // does not also select it.
                                        Box(
                                            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                                                .clickable { onDelete(su) },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Icon(Lc.trash, "删除这场会话", Modifier.size(15.dp), StudioColors.muted)
                                        }
                                    }
                                    Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(StudioColors.line))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
