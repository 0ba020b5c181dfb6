package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.core.md.renderMarkdown
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.components.MsgCopyMenu
import com.veldetec.baton.ui.components.ShapeBubble
import com.veldetec.baton.ui.notes.MarkdownText
import com.veldetec.baton.ui.theme.StudioColors

// Picks and draws the right card or text layout for one chat message.
@Composable
private fun Bubble(msg: ChatRepository.ChatMsg,
           onImageClick: (String) -> Unit,
           onTextAction: (String) -> Unit,
           onHitClick: (String) -> Unit) {
    // divider 行
    if (msg.role == "divider") { SessionDivider(msg.text); return }
    // 任务执行过程卡
    msg.exec?.let { ExecCardView(it); return }
    // 监控卡
    msg.monitor?.let { MonitorCardView(it); return }
    // 命中卡
    msg.hit?.let { MonitorHitView(it, onHitClick); return }
    // 习惯卡
    msg.habit?.let { HabitCardView(it); return }
    // 任务卡
    msg.task?.let { TaskCardView(it); return }

    // User messages sit right-aligned in a bubble capped at 340dp; every other role is drawn full
    // width.
    if (msg.role == "user") {
        // 气泡包在复制菜单里
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            MsgCopyMenu(msg.text, onEdit = { onTextAction(msg.text) }) {
                // A bad user message keeps its outline and drops its fill, switching to a plain
                // 16dp rounded border and muted text.
                Column(
                    Modifier
                        .widthIn(max = 340.dp)
                        .clip(ShapeBubble)
                        .background(if (msg.bad) Color.Transparent else StudioColors.userBubble)
                        .border(1.dp, if (msg.bad) StudioColors.line else Color.Transparent,
                            if (msg.bad) RoundedCornerShape(16.dp) else ShapeBubble)
                        .padding(horizontal = 13.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Null and empty image strings both skip the picture, and the same test guards
                    // the other two branches.
                    if (!msg.image.isNullOrEmpty()) {
                        AsyncImage(model = msg.image, contentDescription = "发的图片",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .clickable { onImageClick(msg.image.orEmpty()) },
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                    }
                    if (msg.text.isNotEmpty()) {
                        Text(msg.text,
                            color = if (msg.bad) StudioColors.muted else StudioColors.ink,
                            fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp))
                    }
                }
            }
        }
    } else {
        // Bad or empty assistant text skips Markdown; an image-only reply still gets the copy
        // menu.
        if (msg.bad || msg.text.isEmpty()) {
            MsgCopyMenu(msg.text, modifier = Modifier.fillMaxWidth(), onEdit = { onTextAction(msg.text) }) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    if (!msg.image.isNullOrEmpty()) {
                        AsyncImage(model = msg.image, contentDescription = "图片",
                            modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(10.dp))
                                .clickable { onImageClick(msg.image.orEmpty()) },
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                    }
                    // An empty bad message draws only its image, or nothing at all.
                    if (msg.bad && msg.text.isNotEmpty()) {
                        Text(msg.text, color = StudioColors.muted, fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp))
                    }
                }
            }
        } else {
            // AI 消息 → Markdown 渲染（全宽）
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                if (!msg.image.isNullOrEmpty()) {
                    AsyncImage(model = msg.image, contentDescription = "图片",
                        modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(10.dp))
                            .clickable { onImageClick(msg.image.orEmpty()) },
                        contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                }
                // Only good, non-empty assistant text reaches the Markdown renderer.
                MarkdownText(renderMarkdown(msg.text),
                    modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp),
                    14f, raw = msg.text, onEdit = onTextAction)
            }
        }
    }
}
