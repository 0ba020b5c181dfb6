/*
 * Compose building blocks for a task conversation screen. Small formatters turn epoch values and
 * second counts into short Chinese labels for bubbles and acceptance widgets. EntryRow is the
 * entry point: it picks a renderer for each UiEntry subtype, and those renderers reach ToolRow,
 * MarkdownText and the formatters. Expansion of tool groups and tool rows is kept by writing the
 * open field on the entry objects themselves, so the screen redraws only if that field is
 * observable state. The plan card's expansion is owned by the caller through expanded and
 * onToggle, and the acceptance card and strip hold no state.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.core.md.renderMarkdown
import com.veldetec.baton.core.staffd.speechOf
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.MsgCopyMenu
import com.veldetec.baton.ui.notes.MarkdownText
import com.veldetec.baton.ui.theme.StudioColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 消息时间戳（兼容秒/毫秒）。同一天只显示 HH:mm，否则 M月d日 HH:mm。 */
fun fmtMsgTs(secOrMs: Long): String? {
    // Zero or negative input means there is no timestamp, and the null lets callers skip the label
    // through ?.let.
    if (secOrMs <= 0L) return null
    // Values below 1e12 are read as seconds and scaled. For example, 1_700_000_000 becomes
    // 1_700_000_000_000 ms, while a value already at or above 1e12 is used unchanged.
    val ms = if (secOrMs < 1_000_000_000_000L) secOrMs * 1000 else secOrMs
    val d = java.util.Date(ms); val now = java.util.Calendar.getInstance()
    val c = java.util.Calendar.getInstance().apply { time = d }
    // Uses the 24-hour clock with zero padding, so 9:05 in the evening prints "21:05".
    val hm = "%02d:%02d".format(c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
    // Builds zero-padded year-month-day keys for now and for the message in the default time zone
    // and compares them. Hours are ignored, and Calendar months start at 0, hence the +1.
    val sameDay = "%04d-%02d-%02d".format(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH)) ==
        "%04d-%02d-%02d".format(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
    // On any other day the month and day are prepended without a year. For example, March 7 at
    // 14:30 gives "3月7日 14:30", even when the year differs.
    return if (sameDay) hm else "${c.get(java.util.Calendar.MONTH) + 1}月${c.get(java.util.Calendar.DAY_OF_MONTH)}日 $hm"
}

/** 秒 → 中文时长。 */
fun fmtWorked(sec: Long): String = if (sec < 60) "${sec}秒"
    else if (sec < 3600) "${sec / 60}分${sec % 60}秒"
    else "${sec / 3600}小时${(sec % 3600) / 60}分"

/** 用时（秒）→ 短文案：30 秒 / 5 分钟 / 1 小时 12 分。0 不显示。 */
fun fmtElapsed(sec: Long): String = when {
    // Zero or negative gives an empty string, and AccDoneStrip also skips the label in that case.
    sec <= 0 -> ""
    sec < 60 -> "$sec 秒"
    // Rounds up to whole minutes: 61 s gives (61+59)/60 = 2 minutes, and exactly 60 s gives 1.
    sec < 3600 -> "${(sec + 59) / 60} 分钟"      // 向上取整到分钟
    else -> {
        // Leftover seconds are dropped. 4320 s gives h=1, m=12 and prints "1 小时 12 分", while 3605
        // s gives m=0 and prints only "1 小时".
        val h = sec / 3600; val m = (sec % 3600) / 60
        if (m > 0) "$h 小时 $m 分" else "$h 小时"
    }
}

/**
 * Shared SimpleDateFormat instances keep internal state between calls, so these should be used
 * from one thread at a time. The locale is captured when they are first created.
 */
val ACC_CLOCK = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * The yyyyMMdd pattern is used only as a day key for comparing dates, never shown to the user.
 */
val ACC_DAY = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

/** 验收卡上的时间：今天只给 HH:mm，跨天补「M月d日」 */
fun fmtAccClock(ms: Long): String {
    val time = ACC_CLOCK.format(Date(ms))
    // Today is decided by comparing day keys of the timestamp and the current time in the default
    // zone. Unlike fmtMsgTs, the input is taken as milliseconds with no seconds check.
    val sameDay = ACC_DAY.format(Date(ms)) == ACC_DAY.format(Date())
    if (sameDay) return time
    // A past day adds the month and day in front of the clock. For example, Jan 2 at 08:15, viewed
    // later, prints "1月2日 08:15".
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    return "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日 $time"
}

/** 通过类按钮和已验收条的描边色 */
val PassLine = Color(0xFFBFE3C9)

/**
 * Renders one transcript entry by dispatching on its subtype. Only user bubbles and assistant text
 * get a timestamp, and only when showTs is set. The callbacks are routed: image taps go to the
 * user bubble, peeks go to tool groups, edit goes to bubbles and markdown, and answers go to ask
 * cards.
 */
@Composable
fun EntryRow(e: UiEntry, showTs: Boolean = true, onOpenImage: (String) -> Unit, onPeek: (String) -> Unit, onEdit: (String) -> Unit, onAnswer: (String) -> Unit) {
    when (e) {
        is UserEntry -> Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The copy menu wraps the whole bubble, and choosing edit hands the bubble's original
            // text back through onEdit.
            MsgCopyMenu(e.text, onEdit = { onEdit(e.text) }) {
                // A bad entry is drawn as an outlined, transparent bubble with muted text, instead
                // of the filled user color.
                Column(
                    Modifier
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (e.bad) androidx.compose.ui.graphics.Color.Transparent else StudioColors.userBubble)
                        .then(if (e.bad) Modifier.border(1.dp, StudioColors.line, RoundedCornerShape(14.dp)) else Modifier)
                        .padding(horizontal = 13.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Attached images stack above the text. Each path is both the image model and
                    // the value passed to onOpenImage when tapped.
                    e.images.forEach { p ->
                        AsyncImage(model = p, contentDescription = "发的图片", modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenImage(p) })
                    }
                    // Image-only messages have empty text and skip the text line, so no blank gap
                    // appears.
                    if (e.text.isNotEmpty()) Text(e.text, color = if (e.bad) StudioColors.muted else StudioColors.ink, fontSize = 15.5.sp, lineHeight = 22.sp)
                    // showTs 时在气泡底部显示消息时间
                    if (showTs) fmtMsgTs(e.ts)?.let { t -> Text(t, fontSize = 11.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 2.dp)) }
                }
            }
        }
        is AssistantEntry -> {
            // The raw assistant text first passes through speechOf. When that leaves nothing, the
            // entry draws nothing and takes no space.
            val speech = speechOf(e.text)
            if (speech.isNotEmpty()) AssistantFlow(speech, onEdit = onEdit, ts = e.ts, showTs = showTs)
        }
        is ActsEntry -> ActsGroup(e, onPeek)
        is NoteEntry -> Text(e.text, color = StudioColors.muted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth())
        is FailedEntry -> Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(StudioColors.badSoft)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) { Text(e.text, color = StudioColors.bad, fontSize = 13.sp, lineHeight = 19.sp) }
        is AskEntry -> AskCard(e, onAnswer)
    }
}

/**
 * Shows a question waiting for the user's decision. The heading depends on whether it is a
 * proposal. Exactly one footer appears: option buttons, a hint to reply in the input box, or an
 * answered label.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AskCard(e: AskEntry, onAnswer: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Text(if (e.proposal) "方案待批" else "小元在等你拍板", color = StudioColors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The question body is capped at 220dp high and scrolls inside the card with its own
        // remembered scroll state.
        Text(
            e.text,
            color = StudioColors.ink,
            fontSize = 13.5.sp,
            lineHeight = 22.sp,
            modifier = Modifier
                .padding(top = 6.dp)
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState()),
        )
        // Buttons appear only while the question is unanswered and has at least two options. A
        // single option is treated the same as none.
        if (!e.answered && e.options.size >= 2) {
            FlowRow(
                Modifier.padding(top = 10.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The option's own text is what gets sent to onAnswer. Only the exact option "批准"
                // on a proposal gets the highlighted green style.
                e.options.forEach { opt ->
                    val primary = e.proposal && opt == "批准"
                    // Buttons have a 34dp minimum height and wrap up to four lines, with FlowRow
                    // moving them to new rows as space runs out.
                    Box(
                        Modifier
                            .heightIn(min = 34.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (primary) StudioColors.goodSoft else androidx.compose.ui.graphics.Color.Transparent)
                            .border(1.dp, if (primary) PassLine else StudioColors.line, RoundedCornerShape(9.dp))
                            .clickable { onAnswer(opt) }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            opt,
                            color = if (primary) StudioColors.good else StudioColors.ink,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                        )
                    }
                }
            }
        }
        // This is the counterpart of the button condition and covers unanswered questions with
        // zero or one option.
        if (!e.answered && e.options.size < 2) Text("没给选项，在下方输入框回复", color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        // Once answered, the buttons and hint are hidden and only this label remains.
        if (e.answered) Text("已答复", color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/** 连续工具调用折叠组（可展开）。 */
@Composable
fun ActsGroup(e: ActsEntry, onPeek: (String) -> Unit) {
    // With exactly one run, the tool row is drawn directly with no header and no indent. Otherwise
    // a header toggles the group.
    Column(Modifier.fillMaxWidth()) {
        if (e.runs.size == 1) {
            ToolRow(e.runs[0], outdented = false, onPeek = onPeek)
        } else {
            // Tapping the header flips open on the entry object itself, and the chevron and run
            // list below read that flag.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { e.open = !e.open }
                    .padding(horizontal = 2.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(StudioColors.accent))
                Spacer(Modifier.width(8.dp))
                // actsLabel gives the summary line. Weight 1 lets it shrink and ellipsize, so the
                // count badge and chevron keep their room.
                Text(actsLabel(e.runs), color = StudioColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // In this branch the size is never 1, so this check only hides the badge when the
                // run list is empty.
                if (e.runs.size > 1) {
                    Text("${e.runs.size}", color = StudioColors.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.background(StudioColors.btnGray, RoundedCornerShape(9.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                    Spacer(Modifier.width(6.dp))
                }
                Icon(if (e.open) Lc.chevronUp else Lc.chevronDown,
                    contentDescription = null, tint = StudioColors.muted, modifier = Modifier.size(14.dp))
            }
            // Expanded runs use ToolRow's default outdent of 14dp, so they sit indented under the
            // header.
            if (e.open) e.runs.forEach {
                Spacer(Modifier.size(4.dp))
                ToolRow(it, onPeek = onPeek)
            }
        }
    }
}

/**
 * Parses the text into markdown blocks and passes both the blocks and the raw string to
 * MarkdownText. The raw string is what edit and copy actions work with.
 */
@Composable
fun AssistantFlow(text: String, onEdit: (String) -> Unit, ts: Long = 0L, showTs: Boolean = true) {
    Column(Modifier.fillMaxWidth()) {
        val blocks = renderMarkdown(text)
        MarkdownText(blocks, Modifier.fillMaxWidth(), raw = text, onEdit = onEdit)
        // showTs 时在正文下方显示消息时间
        if (showTs) fmtMsgTs(ts)?.let { t -> Text(t, fontSize = 11.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 2.dp)) }
    }
}

/**
 * Draws the string as plain text, with no markdown parsing, copy menu or timestamp.
 */
@Composable
fun AssistantStreaming(text: String) {
    Text(text, color = StudioColors.ink, fontSize = 15.5.sp, lineHeight = 24.sp, modifier = Modifier.fillMaxWidth())
}

/**
 * Shows one tool call as a dot, a one-line detail and optional controls. The dot uses the accent
 * color on success and the bad color otherwise. The row toggles open on the run only when there is
 * a body to reveal.
 */
@Composable
fun ToolRow(e: ToolRun, outdented: Boolean = true, onPeek: (String) -> Unit = {}) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (outdented) Modifier.padding(start = 14.dp) else Modifier)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = e.body.isNotEmpty()) { e.open = !e.open }
            .padding(horizontal = 2.dp, vertical = 3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(if (e.ok) StudioColors.accent else StudioColors.bad))
            Spacer(Modifier.width(8.dp))
            Text(e.detail, color = StudioColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // 有截图时给一个「看截图」入口，点开交给 onPeek
            if (e.img.isNotEmpty()) {
                // The screenshot chip has its own click handler, so a tap on it calls onPeek with
                // the image path instead of toggling the row.
                Text(
                    "看截图",
                    color = StudioColors.muted, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(StudioColors.btnGray)
                        .clickable { onPeek(e.img) }.padding(horizontal = 8.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            // The chevron appears only when there is a body to expand.
            if (e.body.isNotEmpty()) Icon(if (e.open) Lc.chevronUp else Lc.chevronDown, contentDescription = null, tint = StudioColors.muted, modifier = Modifier.size(14.dp))
        }
        // Both conditions are required, so a run marked open but with an empty body shows nothing
        // extra.
        if (e.open && e.body.isNotEmpty()) {
            Text(
                e.body,
                color = StudioColors.muted, fontSize = 12.sp, lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(StudioColors.btnGray).padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

/** 子任务清单卡：收起时只显示「正在做：…」这种短状态，展开看全部条目。 */
@Composable
fun TaskPlanCard(items: List<PlanItem>, expanded: Boolean, onToggle: () -> Unit) {
    // Only the exact statuses "done" and "doing" are recognised. Any other value counts as not
    // started. For example, three done items out of five show "3/5".
    val done = items.count { it.status == "done" }
    // When several items are "doing", only the first one is used for the collapsed summary.
    val cur = items.firstOrNull { it.status == "doing" }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(StudioColors.card).border(1.dp, StudioColors.line, RoundedCornerShape(12.dp)),
    ) {
        // The header row calls onToggle and changes nothing itself, so the card stays collapsed or
        // expanded until the caller passes a new expanded value.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (expanded) Lc.chevronUp else Lc.chevronDown,
                contentDescription = null, tint = StudioColors.muted, modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("任务清单", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Text("$done/${items.size}", color = StudioColors.muted, fontSize = 12.sp)
            // 收起时显示当前在做的一条
            if (!expanded && cur != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "正在做：${cur.text}",
                    color = StudioColors.muted, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
            }
        }
        if (expanded) {
            Column(
                Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items.forEach { t ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Any status other than done or doing gets an empty outlined circle in
                        // place of an icon.
                        when (t.status) {
                            "done" -> Icon(Lc.check, contentDescription = "已完成", tint = StudioColors.good, modifier = Modifier.padding(top = 2.dp).size(14.dp))
                            "doing" -> Icon(Lc.arrowRight, contentDescription = "进行中", tint = StudioColors.accent, modifier = Modifier.padding(top = 2.dp).size(14.dp))
                            else -> Box(Modifier.padding(top = 3.dp).size(11.dp).clip(CircleShape).border(1.5.dp, StudioColors.line, CircleShape))
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            t.text,
                            color = if (t.status == "done") StudioColors.muted else StudioColors.ink,
                            fontSize = 13.sp,
                            fontWeight = if (t.status == "doing") FontWeight.Medium else FontWeight.Normal,
                            lineHeight = 19.sp,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

// 验收卡：[通过验收] / [返工] 两个按钮，下方附验收标准。
@Composable
fun AccCard(criteria: String, onPass: () -> Unit, onRework: () -> Unit) {
    // A stateless card that forwards taps on its two buttons to onPass and onRework, with the
    // acceptance criteria shown underneath.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(StudioColors.card)
            .border(1.dp, Color(0x4D5C56EC), RoundedCornerShape(11.dp)).padding(horizontal = 10.dp, vertical = 7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Lc.checkTab, contentDescription = null, tint = StudioColors.accent, modifier = Modifier.size(13.dp))
            Text("任务完成 · 待你验收", color = StudioColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
            // The weighted spacer pushes both buttons to the right edge, and each button keeps at
            // least 76dp by 27dp.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.heightIn(min = 27.dp).widthIn(min = 76.dp).clip(RoundedCornerShape(8.dp))
                    .background(StudioColors.goodSoft).border(1.dp, PassLine, RoundedCornerShape(8.dp))
                    .clickable { onPass() }.padding(horizontal = 11.dp), contentAlignment = Alignment.Center,
            ) { Text("通过验收", color = StudioColors.good, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.heightIn(min = 27.dp).widthIn(min = 76.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.dp, StudioColors.line, RoundedCornerShape(8.dp)).clickable { onRework() }.padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) { Text("返工", color = StudioColors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        // Criteria are clipped to two lines with an ellipsis, and empty criteria leave out the
        // line entirely.
        if (criteria.isNotEmpty()) Text(criteria, color = StudioColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
    }
}

// 已验收条：验收时间，有用时再补「用时 …」，最后接上附加文字。
@Composable
fun AccDoneStrip(ts: Long, elapsedSec: Long, tail: String = "") {
    // Joins the acceptance time, an optional duration and a caller-supplied tail into one line of
    // text.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(StudioColors.card)
            .border(1.dp, PassLine, RoundedCornerShape(11.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lc.checkTab, contentDescription = null, tint = androidx.compose.ui.graphics.Color(0xFF15803D), modifier = Modifier.size(13.dp))
        // The duration appears only when positive. For example, today at 14:30 with 4320 s and an
        // empty tail prints "已验收 · 14:30 · 用时 1 小时 12 分".
        val took = if (elapsedSec > 0) " · 用时 ${fmtElapsed(elapsedSec)}" else ""
        Text(
            "已验收 · ${fmtAccClock(ts)}$took$tail",
            color = androidx.compose.ui.graphics.Color(0xFF15803D), fontSize = 12.5.sp,
            modifier = Modifier.padding(start = 7.dp),
        )
    }
}

/** 图标格：圆角底块里的图标 + 下方小标签。 */
@Composable
fun PlusTile(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first and clickable is added after it, so the whole column,
    // including the label, is the tap target. The label also serves as the icon's content
    // description.
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(58.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(StudioColors.bg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, tint = StudioColors.ink, modifier = Modifier.size(24.dp))
        }
        Text(label, color = StudioColors.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 9.dp))
    }
}
