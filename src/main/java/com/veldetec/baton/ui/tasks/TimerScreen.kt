/*
 * Renders the routine-tasks page as one scrolling list: a header with refresh and close, a message
 * card, cloud routine jobs, pending review items and recurring tasks from staffd. TimerScreen
 * keeps every list, the loading flag and the message in remembered MutableState holders, and the
 * top-level reload fills them from a coroutine on the screen's scope. A LaunchedEffect starts the
 * first load, and the refresh button and the approve and reject actions call reload again. Errors
 * land in the message state, and each empty-state hint appears only when loading has finished, its
 * list is empty and there is no message. TimerJobCard and PendingCard hold no state of their own:
 * they draw one entry from the busy flag and the callback they are given.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import com.veldetec.baton.core.fmt.StatusTone
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.CardPanel
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.StatusDot
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * null and unrecognised statuses fall through to dim.
 */
private fun statusTone(s: String?): StatusTone = when (s) {
    "failed", "degraded" -> StatusTone.warn
    "done", "running" -> StatusTone.ok
    else -> StatusTone.dim
}

/**
 * Maps a job's last status to its label: null gets the never-run label, and any status not listed
 * is shown as the raw string.
 */
private fun statusText(s: String?): String = when (s) {
    null -> "还没跑过"
    "done" -> "正常"
    "degraded" -> "部分源降级"
    "failed" -> "失败"
    "running" -> "在跑"
    else -> s
}

/** 下次跑：Unix 秒转「N 分钟后 / N 小时后 / N 天后 / 到点在排」。 */
internal fun nextRunLabel(sec: JsonElement?): String {
    // Reads the primitive's text as whole seconds, so a JSON number and a numeric string both
    // work. A non-primitive, a missing value or a fractional value such as 1700000000.5 fails
    // toLongOrNull and gives the dash.
    val n = (sec as? JsonPrimitive)?.content?.toLongOrNull() ?: return "—"
    // A zero or negative timestamp means there is no schedule, so it also shows the dash.
    if (n <= 0) return "—"
    // Seconds left, measured against the device clock; the integer division drops the current
    // sub-second part.
    val diff = n - System.currentTimeMillis() / 1000
    // A run time that has already passed, or is exactly now, shows the queued label.
    if (diff <= 0) return "到点在排"
    // Minutes round up, so a short wait never shows 0: diff 1 gives 1, diff 61 gives 2 and diff
    // 3599 gives 60.
    if (diff < 3600) return "${(diff + 59) / 60} 分钟后"
    // Hours are truncated: diff 5400 (1.5 h) gives 1.
    if (diff < 86400) return "${diff / 3600} 小时后"
    // Days are truncated: diff 172799 (just under two days) gives 1.
    return "${diff / 86400} 天后"
}

/**
 * A missing key or an object or array value gives an empty string, and a string value comes back
 * without its quotes.
 */
internal fun strOf(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.content.orEmpty()

/**
 * 拉例行任务、待审项（云端）和周期任务（staffd）。失败只记进 err，旧列表留着；
 * err 由页面的「刷新」清。
 */
internal fun reload(scope: CoroutineScope, container: AppContainer, err: MutableState<String>, jobs: MutableState<List<RoutineJob>>,
                    pending: MutableState<List<RoutinePendingItem>>, recTasks: MutableState<List<JsonObject>>, loading: MutableState<Boolean>) {
    // The launch runs on the caller's scope; when that scope belongs to the composition, leaving
    // the screen cancels a load that is still running.
    scope.launch {
        // While this is true, the refresh button is disabled and both empty-state hints stay
        // hidden.
        loading.value = true
        // Both fetches share one try block. If routineJobs throws, pending keeps its previous list.
        try {
            jobs.value = container.cloud.routineJobs()
            pending.value = container.cloud.routinePending()
        } catch (e: Exception) {
            // Only the message changes here; the jobs and pending lists keep what they showed
            // before.
            err.value = e.message ?: "拉不动了"
        }
        // The staffd fetch runs whether or not the cloud fetch failed. If both fail, this message
        // overwrites the cloud error, so only the last error is shown.
        container.stafd.listRecurring().onSuccess { recTasks.value = it }
            .onFailure { e -> err.value = e.message ?: "拉不动了" }
        // Cleared only after both fetches, so the refresh button stays disabled for the whole
        // round.
        loading.value = false
    }
}

/** 例行任务页（Shell.timerOpen）：例行任务、待审项、周期任务。 */
@Composable
fun TimerScreen(onClose: () -> Unit = {}) {
    // One scope serves reload and every button action, so their coroutines end when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val container = StudioApp.container
    // The holders are remembered so they survive recomposition. The MutableState objects
    // themselves are passed on, so reload and the row content can write back into them.
    val jobsState = remember { mutableStateOf<List<RoutineJob>>(emptyList()) }
    val pendingState = remember { mutableStateOf<List<RoutinePendingItem>>(emptyList()) }
    val recState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Starts true so the empty-state hints do not flash before the first load finishes.
    val loadingState = remember { mutableStateOf(true) }
    val msgState = remember { mutableStateOf("") }
    // Holds the id of the job, pending item or recurring task whose action is in flight. The empty
    // string means none is running.
    val busyId = remember { mutableStateOf("") }
    // These delegated reads subscribe the composition, so any write from reload or an action
    // redraws the list.
    val jobs by jobsState
    val pending by pendingState
    val recTasks by recState
    val loading by loadingState
    var msg by msgState

    // A local shorthand that binds all the state holders; calling it with no arguments reaches the
    // seven-argument top-level reload.
    fun reload() = reload(scope, container, msgState, jobsState, pendingState, recState, loadingState)

    // The Unit key runs the first load once each time the screen enters the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(StudioColors.bg)
            .statusBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("例行任务", color = StudioColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The message is cleared before reloading, so an old error card disappears and the
            // empty-state hints can show again once the load ends.
            GhostButton(text = if (loading) "刷新中…" else "刷新", onClick = { msg = ""; reload() }, enabled = !loading)
            Spacer(Modifier.width(8.dp))
            GhostButton(text = "关闭", onClick = onClose)
        }
        }

        // Shows the last error or the last action result until the next refresh clears it.
        if (msg.isNotEmpty()) item { CardPanel {
            Column(modifier = Modifier.padding(12.dp)) { Text(msg, color = StudioColors.muted, fontSize = 13.sp) }
        } }

        // A pending message suppresses this hint, so a failed fetch shows the error instead of
        // claiming there are no jobs.
        if (!loading && jobs.isEmpty() && msg.isEmpty()) item {
            CardPanel {
                Text("还没有例行任务。在电脑「例行任务」页建一个（这张表由云端存，做完我们把创建也搬到手机）。",
                    color = StudioColors.muted, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
            }
        }

        items(jobs.size, TimerJobKey({ it.id }, jobs), TimerJobContentType(TimerJobNullContentType, jobs)) {
            TimerJobItem(jobs, scope, container, busyId, msgState, jobsState, pendingState, recState, loadingState)(this, it)
        }

        // The section title appears only when at least one pending item is listed.
        if (pending.isNotEmpty()) item {
            Text("待审项（diff 审阅）", color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        items(pending.size, TimerPendingKey({ it.id }, pending), TimerPendingContentType(TimerPendingNullContentType, pending)) { i ->
            TimerPendingItem(pending, scope, container, busyId, msgState, jobsState, pendingState, recState, loadingState)(this, i)
            // Every lambda below shares this name. Inside onFailure, however, `it` is the
            // Throwable, so the failure text reads the exception's message and not the item.
            val it = pending[i]
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GhostButton("通过") {
                                scope.launch {
                                    // On success the list is reloaded, so the approved item drops
                                    // out of the pending list. On failure only the message is set
                                    // and the list stays as it was.
                                    runCatching { container.cloud.approvePending(it.id) }
                                        .onSuccess { msg = "已通过，稍后写入知识库"; reload() }
                                        .onFailure { msg = "操作失败：${it.message ?: ""}" }
                                }
                            }
                            GhostButton("拒绝") {
                                scope.launch {
                                    // The reject call sends an empty reason; success and failure
                                    // are handled the same way as for approve.
                                    runCatching { container.cloud.rejectPending(it.id, "") }
                                        .onSuccess { msg = "已拒绝"; reload() }
                                        .onFailure { msg = "操作失败：${it.message ?: ""}" }
                                }
                            }
                        }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("持仓") { ackHeldItem(scope, it, container, loadingState, msgState, jobsState, pendingState, recState) }
                GhostButton("持仓外") { ackOutsideItem(scope, it, container, loadingState, msgState, jobsState, pendingState, recState) }
            }
        }

        item {
        Text("周期任务", color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("验收过的活按周期自动复跑；没验收过的事不会进这里",
            color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp)
        }
        // Uses the same rule as the jobs hint: it appears only after loading, with no recurring
        // tasks and no message.
        if (!loading && recTasks.isEmpty() && msg.isEmpty()) item {
            Column {
                Text("还没有周期任务", color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("任务验收通过后，点「每周再跑」就能把它变成自动复跑", color = StudioColors.muted, fontSize = 12.sp,
                    lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        // Row keys come from "id" and must be distinct.
        items(recTasks.size, RecurringItemKey({ strOf(it, "id") }, recTasks), RecurringItemContentType(RecurringItemDefaultKey, recTasks)) {
            RecurringItemContent(recTasks, scope, container, busyId, msgState, recState, loadingState)(this, it)
        }
        // Trailing space so the last card does not sit flush against the bottom edge.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/** 一张例行任务卡：状态、时间表、计数，「现在跑一轮」。 */
@Composable
internal fun TimerJobCard(j: RoutineJob, busy: Boolean, onClick: () -> Unit) {
            CardPanel {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(j.name, color = StudioColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The tone is computed again on the next line; a warn tone also switches
                        // the label text to the warn colour.
                        StatusDot(statusTone(j.lastStatus))
                        Text(statusText(j.lastStatus), color = if (statusTone(j.lastStatus) == StatusTone.warn) StudioColors.warn else StudioColors.muted,
                            fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
                    }
                    Text(buildString {
                        // The schedule part is left out when times is empty, so the line then
                        // starts with " · ". For example, times ["08:00","18:00"], itemsNew 3 and
                        // itemsPending 1 give "每天 08:00、18:00 · 新增 3 · 待审 1".
                        if (j.times.isNotEmpty()) append("每天 ${j.times.joinToString("、")}")
                        append(" · 新增 ${j.itemsNew} · 待审 ${j.itemsPending}")
                    }, color = StudioColors.muted, fontSize = 13.sp)
                    // The link is also disabled for jobs that are not enabled.
                    Text("现在跑一轮", color = if (busy) StudioColors.muted
                    else StudioColors.accent, fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(
                            enabled = !busy && j.enabled, onClick = onClick
                        ).padding(top = 2.dp))
                }
            }
}

/** 一张待审项卡：标题、置信度；勾上即按它的分类确认。 */
@Composable
internal fun PendingCard(item: RoutinePendingItem, busy: Boolean, onClick: (Boolean) -> Unit) {
                CardPanel {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.title, color = StudioColors.ink, fontSize = 14.sp)
                        // The confidence fraction is scaled and truncated: 0.876 shows as 87%.
                        Text("置信度 ${(item.confidence * 100).toInt()}%",
                            color = StudioColors.muted, fontSize = 12.sp)
                        // The whole row is the tap target, with checkbox semantics. toggleable
                        // passes the new value, the opposite of acked, to onClick, and busy
                        // disables it.
                        Row(Modifier.toggleable(item.acked, enabled = !busy, role = Role.Checkbox, onValueChange = onClick),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Draws the checkbox itself: filled with accent and bordered in accent
                            // when acked, otherwise card-coloured with the line-colour border.
                            Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(if (item.acked) StudioColors.accent else StudioColors.card)
                                .border(1.5.dp, if (item.acked) StudioColors.accent else StudioColors.line, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                                if (item.acked) Icon(Lc.check, null, Modifier.size(14.dp), tint = Color.White)
                            }
                            // Once acked, the label shows the category it was confirmed under;
                            // before that, it shows the item's suggested category.
                            Text(if (item.acked) "已归「${item.ack_category}」" else "归为「${item.category}」",
                                color = StudioColors.muted, fontSize = 12.sp)
                        }
                    }
                }
}
