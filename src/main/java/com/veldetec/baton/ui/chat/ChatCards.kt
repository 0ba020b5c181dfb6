/*
 * Renders the chat screen's building blocks: a pure filter that drops repeated user messages, leaf
 * rows (session divider, older-messages chip, animated thinking indicator), and cards for habit
 * proposals, mail drafts, monitor tasks, monitor hits and cloud tasks. The habit, mail-draft and
 * monitor cards read the shared chat repository from StudioApp.container and send button taps to
 * its methods. Each card's status string decides whether it shows action buttons or a closing
 * status line. Habit buttons lock on the repository's busy state, while mail-draft and monitor
 * cards lock on a remembered per-card flag. The cloud-task card navigates by writing a session
 * reference into Shell.agentSession.
 */
package com.veldetec.baton.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.fmt.TurnKey
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.theme.StudioColors

// ═══════════════ Pure helpers + shared constants ═══════════════

fun collapseRepeatedUserTurns(msgs: List<ChatRepository.ChatMsg>): List<ChatRepository.ChatMsg> {
    // Presized to the input because the output can only be the same length or shorter; order is
    // kept and only repeated user messages are removed.
    val out = ArrayList<ChatRepository.ChatMsg>(msgs.size)
    for (m in msgs) {
        // Only settled user messages can be dropped; pending or bad user messages and every other
        // role pass straight through, so a failed resend is never hidden.
        if (m.role == "user" && !m.pending && !m.bad) {
            var isRepeat = false
            // Walks back from the newest kept message, skipping over assistant or card entries, so
            // a user message repeated after a reply still counts as adjacent. Example: user "hi"
            // at ts 0, an assistant reply, then "hi" at 240_000 gives 240_000 <= 300_000 and is
            // dropped; at 301_000 it is kept.
            for (i in out.indices.reversed()) {
                val x = out[i]
                if (x.role == "divider") break // adjacency ends at a session divider
                if (x.role == "user") {
                    // "Same turn" = same text per TurnKey within 5 minutes.
                    if (m.ts - x.ts <= 5 * 60_000L && TurnKey.same(x.text, m.text)) isRepeat = true
                    // Stops at the nearest kept user message whether or not it matched, so only
                    // the latest kept turn is compared. A dropped repeat is never the reference:
                    // with "hi" at 0, 240_000 and 400_000, the third is measured against ts 0, and
                    // 400_000 exceeds the window, so it is kept.
                    break
                }
            }
            // A repeat is skipped without being added, so it can never become the comparison point
            // for later messages.
            if (isRepeat) continue
        }
        out.add(m)
    }
    return out
}

const val MSG_VIEW_WINDOW = 50
const val MSG_VIEW_PAGE = 50

// ═══════════════ Small leaf composables ═══════════════

@Composable
fun SessionDivider(label: String) {
    // Centered label framed by box-drawing dashes, used to mark where one session ends and the
    // next begins; the repeat filter above also treats divider entries as a hard boundary.
    Text(
        "── $label ──",
        fontSize = 12.sp,
        color = StudioColors.faint,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    )
}

@Composable
fun OlderMsgsChip(count: Int, onClick: () -> Unit) {
    // The count is inserted into the label as given; clickable comes before padding, so the
    // vertical padding is part of the tap target.
    Text(
        "往前翻更早的 $count 条",
        fontSize = 13.sp,
        color = StudioColors.accent,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
    )
}

@Composable
fun ThinkingRow(label: String, seconds: Int) {
    // Three staggered dots whose opacity blinks in turn.
    val t = rememberInfiniteTransition(label = "blink")
    // Builds three floats from one transition; each ramps linearly from 0.25 to 1 over 1200 ms,
    // then jumps back (Restart). Start offsets of 0, 200 and 400 ms make the dots peak one after
    // another.
    val dots = (0..2).map { i ->
        t.animateFloat(
            initialValue = 0.25f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(i * 200),
            ),
            label = "dot$i",
        )
    }
    Row(
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // alpha is applied before background, so the fill colour of each 5 dp dot fades with
            // its animated value; reading a.value here keeps recomposition scoped to the
            // animation.
            dots.forEach { a ->
                Box(
                    Modifier
                        .size(5.dp)
                        .alpha(a.value)
                        .background(StudioColors.accent, CircleShape),
                )
            }
        }
        // Elapsed seconds are appended only once they pass 3: seconds = 4 shows "label（4s）", while
        // seconds = 3 shows the label alone.
        Text(
            if (seconds > 3) "$label（${seconds}s）" else label,
            color = StudioColors.muted,
            fontSize = 14.sp,
            modifier = Modifier.padding(start = 9.dp),
        )
    }
}

// ═══════════════ Cards ═══════════════

@Composable
fun HabitCardView(card: ChatRepository.HabitCard) {
    // The repository is fetched from the app-wide container, so every habit card on screen shares
    // one busy flag.
    val chat = StudioApp.container.chat
    // The accent border and accent header both key on status "pending"; any other status uses the
    // plain line colour and muted header.
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StudioColors.card)
            .border(
                1.dp,
                if (card.status == "pending") Color(0xFF5C56EC).copy(alpha = 0.35f) else StudioColors.line,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (card.status == "pending") "惯例提议 · 待你确认" else "惯例提议",
            fontSize = 12.sp,
            color = if (card.status == "pending") StudioColors.accent else StudioColors.muted,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            card.summary,
            fontSize = 13.5.sp,
            color = StudioColors.ink,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 7.dp),
        )
        // The instruction row appears only for kind "instruction" with non-empty text; other kinds
        // show just the summary and scope.
        if (card.kind == "instruction" && card.instruction.isNotEmpty()) {
            Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
                Text("收尾做", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.width(46.dp))
                Text(card.instruction, fontSize = 13.sp, color = StudioColors.ink)
            }
        }
        // An empty scopeProject falls back to the current-project label; the value is clipped to
        // one line with an ellipsis.
        Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
            Text("作用域", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.width(46.dp))
            Text(
                if (card.scopeProject.isNotEmpty()) card.scopeProject else "当前项目",
                fontSize = 13.sp, color = StudioColors.ink, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The note is shown in the bad colour only when it is non-null and non-empty.
        card.note?.takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 12.sp, color = StudioColors.bad, modifier = Modifier.padding(top = 7.dp))
        }
        // Buttons exist only while pending; unlike the other cards, a settled habit card shows no
        // status line at all.
        if (card.status == "pending") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Label and enabled state both read chat.busy.value, so every pending habit card
                // locks and relabels together while the repository is busy.
                PrimaryButton(
                    if (chat.busy.value) "发送中…" else "确认",
                    modifier = Modifier.weight(1f),
                    enabled = !chat.busy.value,
                ) {
                    // Busy is checked again inside the handler to skip a tap that lands before
                    // recomposition disables the button; the card's kind and summary are sent back
                    // with true to accept.
                    if (!chat.busy.value) chat.answerHabit(card.kind, card.summary, true)
                }
                PrimaryButton(
                    "忽略",
                    modifier = Modifier.weight(1f),
                    enabled = !chat.busy.value,
                ) {
                    // Same call with false to decline the proposal.
                    if (!chat.busy.value) chat.answerHabit(card.kind, card.summary, false)
                }
            }
        }
    }
}

@Composable
fun ExecCardView(card: ChatRepository.ExecCard) {
    val chat = StudioApp.container.chat
    // A remembered flag local to this card instance; it is not shared with other cards or with the
    // repository's busy state.
    var sub by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StudioColors.card)
            .border(
                1.dp,
                if (card.status == "pending") Color(0xFF5C56EC).copy(alpha = 0.35f) else StudioColors.line,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (card.status == "pending") "邮件草稿 · 待你确认" else "邮件草稿",
            fontSize = 12.sp,
            color = if (card.status == "pending") StudioColors.accent else StudioColors.muted,
            fontWeight = FontWeight.SemiBold,
        )
        Row(modifier = Modifier.padding(top = 7.dp), verticalAlignment = Alignment.Top) {
            Text("收件", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.width(34.dp))
            Text(
                card.to, fontSize = 13.sp, color = StudioColors.ink, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
            Text("主题", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.width(34.dp))
            Text(
                card.subject, fontSize = 13.sp, color = StudioColors.ink, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            card.body,
            fontSize = 13.5.sp,
            color = StudioColors.ink,
            lineHeight = 22.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(StudioColors.bg)
                .padding(horizontal = 10.dp, vertical = 9.dp),
        )
        card.note?.takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 12.sp, color = StudioColors.bad, modifier = Modifier.padding(top = 7.dp))
        }
        if (card.status == "pending") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share the sub flag, so while it is set neither can start a second
                // request.
                PrimaryButton(
                    if (sub) "发送中…" else "确认发送",
                    modifier = Modifier.weight(1f),
                    enabled = !sub,
                ) {
                    // sub is raised before and lowered after confirmExec within the same handler,
                    // so the guard spans exactly that call.
                    if (!sub) {
                        sub = true
                        chat.confirmExec(card.id)
                        sub = false
                    }
                }
                PrimaryButton(
                    "不发了",
                    modifier = Modifier.weight(1f),
                    enabled = !sub,
                ) {
                    if (!sub) {
                        sub = true
                        // Cancelling uses the same guard pattern with cancelExec on the card id.
                        chat.cancelExec(card.id)
                        sub = false
                    }
                }
            }
        } else {
            // Maps the known terminal statuses to labels; any other status string, including an
            // unrecognised one, falls through to the failed-to-send label.
            val st = when (card.status) {
                "sent" -> "已发出"
                "cancelled" -> "已取消"
                "expired" -> "已作废"
                else -> "没发成"
            }
            Text(
                st,
                fontSize = 12.5.sp,
                color = StudioColors.muted,
                modifier = Modifier.padding(top = 9.dp),
            )
        }
    }
}

@Composable
fun MonitorCardView(card: ChatRepository.MonitorCard) {
    val chat = StudioApp.container.chat
    var sub by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StudioColors.card)
            .border(
                1.dp,
                if (card.status == "pending_confirm") Color(0xFF5C56EC).copy(alpha = 0.35f) else StudioColors.line,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (card.status == "pending_confirm") "监控任务 · 待你确认" else "监控任务",
            fontSize = 12.sp,
            color = if (card.status == "pending_confirm") StudioColors.accent else StudioColors.muted,
            fontWeight = FontWeight.SemiBold,
        )
        // An empty kinds list is replaced by one default entry before joining with " · ", so the
        // row is never blank.
        CardLine("盯什么", card.kinds.ifEmpty { listOf("新品种与规则") }.joinToString(" · "))
        // Scope entries are joined with single spaces; an empty list shows a pending placeholder.
        CardLine("范围", card.scope.ifEmpty { listOf("（待定）") }.joinToString(" "))
        CardLine("频率", "每 ${card.mins} 分钟一拍")
        // Channels that are not ok are kept but tagged as unconfigured. Example: [A ok, B not ok]
        // gives "A · B（未配置）".
        val chs = card.channels.joinToString(" · ") { c -> if (c.ok) c.label else "${c.label}（未配置）" }
        // Only an empty channel list yields an empty join, and that case is replaced with a
        // no-channel placeholder.
        CardLine("通知", if (chs.isEmpty()) "（没配通道）" else chs)
        card.note?.takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 12.sp, color = StudioColors.bad, modifier = Modifier.padding(top = 7.dp))
        }
        // Monitor cards use status "pending_confirm" rather than "pending" for the confirm state.
        if (card.status == "pending_confirm") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryButton(
                    if (sub) "上线中…" else "上线",
                    modifier = Modifier.weight(1f),
                    enabled = !sub,
                ) {
                    if (!sub) {
                        sub = true
                        // Confirm and cancel follow the same guard pattern as the mail-draft card,
                        // using the monitor repository calls.
                        chat.confirmMonitor(card.id)
                        sub = false
                    }
                }
                PrimaryButton(
                    "暂不",
                    modifier = Modifier.weight(1f),
                    enabled = !sub,
                ) {
                    if (!sub) {
                        sub = true
                        chat.cancelMonitor(card.id)
                        sub = false
                    }
                }
            }
        } else {
            // "active" and "cancelled" get their own labels; every other non-pending status shows
            // the voided label.
            val st = when (card.status) {
                "active" -> "已上线，盯着的都在「订阅与追踪」"
                "cancelled" -> "已取消"
                else -> "已作废"
            }
            Text(
                st,
                fontSize = 12.5.sp,
                color = StudioColors.muted,
                modifier = Modifier.padding(top = 9.dp),
            )
        }
    }
}

@Composable
fun CardLine(k: String, v: String) {
    // The key column is fixed at 34 dp to match the mail-draft rows, while the habit card's inline
    // rows use 46 dp.
    Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
        Text(k, fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.width(34.dp))
        Text(v, fontSize = 13.sp, color = StudioColors.ink)
    }
}

// ═══════════════ MonitorHitView ═══════════════

@Composable
fun MonitorHitView(hit: ChatRepository.MonitorHit, onSuggestion: (String) -> Unit) {
    // Hit cards have no status, so the border always uses the plain line colour.
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "🔔 ${hit.exchange} · ${hit.kindLabel}",
            fontSize = 12.sp,
            color = StudioColors.accent,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            hit.title,
            fontSize = 14.sp,
            color = StudioColors.ink,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
            modifier = Modifier.padding(top = 5.dp),
        )
        // The snippet block is skipped when empty and otherwise capped at six lines on an inset
        // background.
        if (hit.snippet.isNotEmpty()) {
            Text(
                hit.snippet,
                fontSize = 12.5.sp,
                color = StudioColors.ink,
                lineHeight = 19.sp,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 7.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(StudioColors.bg)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }
        // Parts without a value (ending in "：") are dropped.
        val src = listOf("来源：${hit.sourceName}", hit.published)
            .filter { !it.endsWith("：") }
            .joinToString(" ")
        // Example: with an empty sourceName the bare label ends in "：" and is dropped, and an
        // empty published stays as "", so src is "" and the row is hidden. With sourceName "X" and
        // empty published, src is "来源：X " with a trailing space.
        if (src.isNotBlank()) {
            Text(src, fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 7.dp))
        }
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            "交给小元核查",
            fontSize = 13.sp,
            color = StudioColors.accent,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable {
                // The hit is not handled here; the caller gets a prompt string made of a fixed
                // question prefix plus the hit title.
                onSuggestion("这条监控命中情况怎么样：${hit.title}")
            },
        )
        if (hit.url.isNotEmpty()) {
            // The context is read only when there is a URL, and it is captured for the click
            // lambda, which cannot read composition locals itself.
            val ctx = LocalContext.current
            Text(
                "看原文 ↗",
                fontSize = 13.sp,
                color = StudioColors.accent,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clickable {
                        // runCatching swallows any launch failure, for example when no app can
                        // handle the URI, so the tap then does nothing and no message is shown.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hit.url)))
                        }
                    },
            )
        }
    }
}

// ═══════════════ Task card ═══════════════
//
// Tapping opens the task's session by setting Shell.agentSession.

@Composable
fun TaskCardView(card: ChatRepository.TaskCard) {
    // The border always uses the accent colour because this card has no pending or settled state.
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.accent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("云端任务 · 开跑", fontSize = 12.sp, color = StudioColors.accent, fontWeight = FontWeight.SemiBold)
        Text(
            card.title,
            fontSize = 14.sp,
            color = StudioColors.ink,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            "点开看实况，随时追问叫停",
            fontSize = 12.sp,
            color = StudioColors.muted,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // No enabled argument is passed, so the button stays tappable and each tap writes the
        // session again.
        PrimaryButton(
            "查看任务",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
        ) {
            // An empty projectName falls back to a generic cloud-task label.
            val name = card.projectName.ifEmpty { "云端任务" }
            // The arguments are positional: session id, project id, display name, then a fixed
            // workspace label, and their order must match AgentSessionRef's constructor.
            Shell.agentSession.value = AgentSessionRef(
                card.sessionId,
                card.projectId,
                name,
                "云端工作区",
            )
        }
    }
}
