/*
 * Drives the composer, message queue, brain settings and message list of an agent task session in
 * Compose, with all state held in MutableState holders that the caller passes in. send and
 * answerWith decide whether text goes out now through deliver or is appended to a queue kept by
 * setQueue, and unqueue moves a queued message back into the input. deliver opens a session from
 * the brain choice and contract criteria when ref.sid is empty, and otherwise sends to the
 * existing session. It shows the message at once and withdraws it if opening the session fails.
 * pickBrain and toggleTink change the brain option or thinking level locally, store it and push it
 * to the server, restoring the old value on error, with brainBusy blocking overlapping changes.
 * addSessionItems and its two private composables lay out the session's lazy list rows.
 */
package com.veldetec.baton.ui.tasks

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * These four helpers only read or assign .value of the holder they are given.
 */
private fun readBrain(brainOpt: MutableState<String>): String = brainOpt.value
private fun setBrain(brainOpt: MutableState<String>, v: String) { brainOpt.value = v }
private fun readTink(thinkLv: MutableState<String>): String = thinkLv.value
private fun setTink(thinkLv: MutableState<String>, v: String) { thinkLv.value = v }
/**
 * Returns early when new equals the current choice or a switch is already running. The choice is
 * applied locally and stored before any request, and brainPend is cleared on both the draft path
 * and the server path.
 */
internal fun pickBrain(
    brainOpt: MutableState<String>,
    brainBusy: MutableState<Boolean>,
    brainPend: MutableState<Boolean>,
    brainServices: MutableState<List<CloudProvider>>,
    thinkLv: MutableState<String>,
    errMsg: MutableState<String>,
    new: String,
    container: AppContainer,
    ref: AgentSessionRef,
    scope: CoroutineScope,
    context: Context,
) {
    if (new == readBrain(brainOpt) || readBusy(brainBusy)) return
    val old = readBrain(brainOpt)
    setBrain(brainOpt, new)
    // Written under a key derived from ref before the sid check, so the draft path, which only
    // shows a toast and returns, already has the choice stored.
    container.kv.putString(brainKvKey(ref), new)
    setPend(brainPend, false)
    // No session yet: the choice is only stored and applied with the first message.
    if (ref.sid.isEmpty()) {
        // The label falls back to the same fixed text when the choice is empty or when no provider
        // in brainServices has a matching provider_id.
        val label = if (readBrain(brainOpt).isEmpty()) "\u4e91\u7aef\u6a21\u578b"
            else brainServices.value.find { it.provider_id == readBrain(brainOpt) }?.let { brainLabelOf(it) } ?: "\u4e91\u7aef\u6a21\u578b"
        Toast.makeText(
            context,
            "\u4efb\u52a1\u5927\u8111\u5df2\u9009\u4e3a $label\uff0c\u968f\u9996\u6761\u6d88\u606f\u751f\u6548",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // brainBusy stays true until the finally block, so taps during the request hit the early
    // return at the top; toggleTink checks the same flag.
    setBusy(brainBusy, true)
    scope.launch {
        try {
            // buildBrain receives brainOpt after it was set to new, so the request carries the new
            // choice together with the current thinking holder.
            container.stafd.setSessionBrain(ref.sid, buildBrain(brainOpt, thinkLv, brainServices, container, ref))
            // The label is rebuilt inside the coroutine after the call returns, from whatever
            // brainServices holds at that moment.
            val label = if (readBrain(brainOpt).isEmpty()) "\u4e91\u7aef\u6a21\u578b"
                else brainServices.value.find { it.provider_id == readBrain(brainOpt) }?.let { brainLabelOf(it) } ?: "\u4e91\u7aef\u6a21\u578b"
            Toast.makeText(
                context,
                "\u4efb\u52a1\u5927\u8111\u5df2\u5207\u6362\u4e3a $label\uff0c\u6b63\u5728\u8dd1\u7684\u4e00\u8f6e\u8dd1\u5b8c\u540e\u751f\u6548",
                Toast.LENGTH_LONG,
            ).show()
        } catch (e: Exception) {
            // Roll back to the previous brain when the server rejects the switch.
            setBrain(brainOpt, old)
            container.kv.putString(brainKvKey(ref), old)
            errMsg.value = e.message ?: "\u6ca1\u6362\u6210"
        } finally {
            setBusy(brainBusy, false)
        }
    }
}
/**
 * Flips the level between "on" and "off", and any value other than "on" becomes "on". The value is
 * stored under one fixed key, unlike the per-session brainKvKey(ref). Without a session nothing is
 * sent.
 */
internal fun toggleTink(
    thinkLv: MutableState<String>,
    brainBusy: MutableState<Boolean>,
    errMsg: MutableState<String>,
    container: AppContainer,
    ref: AgentSessionRef,
    brainOpt: MutableState<String>,
    brainServices: MutableState<List<CloudProvider>>,
    scope: CoroutineScope,
) {
    if (readBusy(brainBusy)) return
    val old = readTink(thinkLv)
    setTink(thinkLv, if (readTink(thinkLv) == "on") "off" else "on")
    container.kv.putString("studio.task.thinking", readTink(thinkLv))
    if (ref.sid.isEmpty()) return
    setBusy(brainBusy, true)
    scope.launch {
        try {
            // The whole brain built by buildBrain is resent, not just the thinking flag; on
            // failure both the local and the stored level return to old.
            container.stafd.setSessionBrain(ref.sid, buildBrain(brainOpt, thinkLv, brainServices, container, ref))
        } catch (e: Exception) {
            setTink(thinkLv, old)
            container.kv.putString("studio.task.thinking", old)
            errMsg.value = e.message ?: "\u6ca1\u6362\u6210"
        } finally {
            setBusy(brainBusy, false)
        }
    }
}
/**
 * The queue is replaced in memory every time, but it is saved per sid only once a session exists,
 * so before that it lives only in the holder.
 */
internal fun setQueue(ref: AgentSessionRef, container: AppContainer, queue: MutableState<List<QueuedMsg>>, new: List<QueuedMsg>) {
    queue.value = new
    if (ref.sid.isNotEmpty()) container.taskQueue.save(ref.sid, new)
}
/**
 * send and answerWith use this to deliver right away instead of queueing whenever an AskEntry is
 * still unanswered.
 */
private fun hasPendingAsk(entries: MutableState<List<UiEntry>>): Boolean {
    return entries.value.any { it is AskEntry && !it.answered }
}
private fun setPend(v: MutableState<Boolean>, new: Boolean) { v.value = new }
private fun readBusy(v: MutableState<Boolean>): Boolean = v.value

/** 发往当前 Agent 会话；无 sid 时先开会话。 */
fun deliver(
  ref: AgentSessionRef,
  manager: FocusManager,
  scope: CoroutineScope,
  sending: MutableState<Boolean>,
  barErr: MutableState<String>,
  input: MutableState<TextFieldValue>,
  pendingImgs: MutableState<List<String>>,
  acc: MutableState<TaskAcc?>,
  accStale: MutableState<Boolean>,
  entries: MutableState<List<UiEntry>>,
  container: AppContainer,
  contractCriteria: MutableState<String>,
  brainPick: MutableState<String>,
  taskThinking: MutableState<String>,
  brainSvcs: MutableState<List<CloudProvider>>,
  reworkPending: MutableState<Boolean>,
  text: String,
  imgs: List<String>,
) {
    // deliver does not check sending itself; its callers send and answerWith do that before
    // calling it.
    if (text.isEmpty() && imgs.isEmpty()) return
    // 无 sid 即未开任务：本句开任务，契约的每条非空行经 criteria 一并提交
    val draft = ref.sid.isEmpty()
    sending.value = true
    barErr.value = ""
    // 只清掉本句的来源：排队或选项发出时，输入框里另写的草稿不动
    if (input.value.text.trim() == text) input.value = TextFieldValue("")
    manager.clearFocus()
    // Pending images are cleared only when they equal the list being sent, mirroring the input
    // check above, so images added by another path stay.
    if (pendingImgs.value == imgs) pendingImgs.value = emptyList()
    // 已有契约则标记为待刷新
    if (acc.value != null) accStale.value = true
    // The echo is added before the network call. The same instance is later found by identity
    // (!==) to remove it, or its pending and bad flags are changed in place.
    val echo = UserEntry(text, imgs, pending = true)
    entries.value = entriesOf(entries) + echo
    scope.launch {
        var sid = ""
        try {
            if (draft) {
                val crit = contractCriteria.value.trim()
                // Example: contract "  a\n\n b " trims to "a\n\n b", splits into "a", "" and " b",
                // drops the blank line and trims each, giving ["a","b"]. An empty contract sends
                // null instead.
                val criteriaObj = if (crit.isNotEmpty()) buildJsonObject { put("criteria", JsonArray(crit.lines().filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) })) } else null
                // sid is assigned only after createAgentSession returns; the catch relies on this
                // to tell a failed open from a failure later in the block.
                sid = container.stafd.createAgentSession(ref.projectId, text, buildBrain(brainPick, taskThinking, brainSvcs, container, ref), imgs.takeIf { it.isNotEmpty() }, criteriaObj)
                // 会话开成后保存契约并同步到内存
                container.taskAcc.save(sid, TaskAcc(crit, System.currentTimeMillis()))
                // The in-memory contract is reloaded from the store rather than taken from the
                // TaskAcc just built.
                acc.value = container.taskAcc.load(sid)
                // Publishes a copy of ref with the new sid on Shell.agentSession. ref itself is a
                // parameter and keeps its empty sid for the rest of this call.
                Shell.agentSession.value = ref.copy(sid = sid)
            } else {
                container.stafd.sendAgent(ref.sid, text, imgs.takeIf { it.isNotEmpty() })
                // Rework starts only after sendAgent succeeds. The flag is cleared right after
                // launching, without waiting for deliverRework to finish.
                if (reworkPending.value) {
                    // 以本句为反馈触发重做
                    scope.launch { deliverRework(container, ref, text, barErr) }
                    reworkPending.value = false
                }
            }
            // After a successful send every AskEntry is marked answered in place, so hasPendingAsk
            // turns false and messages sent later during execution are queued again.
            entries.value = entriesOf(entries).map {
                if (it is AskEntry) it.answered = true
                it
            }
        } catch (e: Exception) {
            // The refresh mark set before the send is dropped on any failure.
            accStale.value = false
            // 开会话失败：撤回回显，草稿放回输入框
            if (draft && sid.isEmpty()) {
                entries.value = entriesOf(entries).filter { it !== echo }
                // Text goes back only if the input is blank, and images only if none were added in
                // the meantime, so a newer draft is not overwritten.
                if (input.value.text.isBlank()) setInputEnd(input, text)
                if (pendingImgs.value.isEmpty() && imgs.isNotEmpty()) pendingImgs.value = imgs
                return@launch
            }
            // A failure after the session exists keeps the echo in the list, marks it bad in place
            // and shows the error in barErr.
            if (echo.pending) {
                echo.pending = false
                echo.bad = true
                barErr.value = e.message ?: "发送失败"
            }
            else barErr.value = ""
        } finally {
            // This also runs after the early return@launch in the catch, so sending is cleared on
            // every path.
            sending.value = false
        }
    }
}

/**
 * Uses the trimmed input and the pending images. Ignored when both are empty or a send is in
 * progress. Delivers directly when there is no session, the status is not "executing", or a
 * question is open; otherwise it queues.
 */
internal fun send(
  ref: AgentSessionRef,
  manager: FocusManager,
  input: MutableState<TextFieldValue>,
  pendingImgs: MutableState<List<String>>,
  sending: MutableState<Boolean>,
  status: MutableState<String>,
  entries: MutableState<List<UiEntry>>,
  barErr: MutableState<String>,
  queue: MutableState<List<QueuedMsg>>,
  container: AppContainer,
  scope: CoroutineScope,
  acc: MutableState<TaskAcc?>,
  accStale: MutableState<Boolean>,
  contractCriteria: MutableState<String>,
  brainPick: MutableState<String>,
  taskThinking: MutableState<String>,
  brainSvcs: MutableState<List<CloudProvider>>,
  reworkPending: MutableState<Boolean>,
) {
    val text = input.value.text.trim()
    val imgs = pendingImgs.value
    if (text.isEmpty() && imgs.isEmpty()) return
    if (sending.value) return
    // 未开始 / 非执行中 / 等回答 时不入队，直接发
    if (ref.sid.isEmpty() || status.value != "executing" || hasPendingAsk(entries)) {
        deliver(ref, manager, scope, sending, barErr, input, pendingImgs, acc, accStale, entries, container, contractCriteria, brainPick, taskThinking, brainSvcs, reworkPending, text, imgs)
        return
    }
    // 执行中：追加到队尾
    barErr.value = ""
    input.value = TextFieldValue("")
    manager.clearFocus()
    pendingImgs.value = emptyList()
    // Unlike deliver, the input and images are cleared without conditions, since they are exactly
    // what was queued.
    setQueue(ref, container, queue, queue.value + QueuedMsg(text, imgs))
}

/** 撤回排队的消息，回填到输入框。 */
internal fun unqueue(queue: MutableState<List<QueuedMsg>>, ref: AgentSessionRef, container: AppContainer, input: MutableState<TextFieldValue>, pendingImgs: MutableState<List<String>>, index: Int) {
    // index must lie within the queue, or this lookup throws.
    val msg = queue.value[index]
    setQueue(ref, container, queue, queue.value.filterIndexed { i, _ -> i != index })
    // Example: input "fix " and queued "b" give "fix\nb"; a blank input is replaced by just "b".
    setInputEnd(input, if (input.value.text.isBlank()) msg.text else input.value.text.trim() + "\n" + msg.text)
    // Images are merged without duplicates and capped at four: pending [a,b,c] plus queued [c,d,e]
    // gives a,b,c,d,e, which is cut to a,b,c,d.
    pendingImgs.value = (pendingImgs.value + msg.imgs).distinct().take(4)
}

/** 回答小元的提问（AskCard 选项）：与 send 同一套规则，只是文本来自选项，不带图。 */
internal fun answerWith(
  sending: MutableState<Boolean>,
  input: MutableState<TextFieldValue>,
  ref: AgentSessionRef,
  manager: FocusManager,
  pendingImgs: MutableState<List<String>>,
  phase: MutableState<String>,
  entries: MutableState<List<UiEntry>>,
  barErr: MutableState<String>,
  queue: MutableState<List<QueuedMsg>>,
  container: AppContainer,
  scope: CoroutineScope,
  acc: MutableState<TaskAcc?>,
  accStale: MutableState<Boolean>,
  contractCriteria: MutableState<String>,
  brainPick: MutableState<String>,
  taskThinking: MutableState<String>,
  brainSvcs: MutableState<List<CloudProvider>>,
  reworkPending: MutableState<Boolean>,
  text: String,
) {
    // Unlike send, the text is not trimmed here, the phase holder is checked instead of status,
    // and a queued answer carries no images.
    if (text.isEmpty() || sending.value) return
    // 执行中且没有待答的提问：排队，跑完再发
    if (ref.sid.isNotEmpty() && phase.value == "executing" && !hasPendingAsk(entries)) {
        setQueue(ref, container, queue, queue.value + QueuedMsg(text))
        return
    }
    deliver(ref, manager, scope, sending, barErr, input, pendingImgs, acc, accStale, entries, container, contractCriteria, brainPick, taskThinking, brainSvcs, reworkPending, text, emptyList())
}

/**
 * Rendered inside a lazy item; the trailing Spacer separates it from the next row.
 */
@Composable
private fun LazyItemScope.executingIndicator(toolRunning: Boolean, workedSecs: Long) {
    // 执行中提示：圆点 + 状态文字；工具调用中优先提示，其次附已干活时长
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(StudioColors.accent),
        )
        Text(
            when {
                // A running tool shows the tool-call label whether or not assistant text has
                // arrived.
                toolRunning -> "正在调用工具…"
                // Elapsed time appears only when workedSecs is positive; zero or a negative
                // value falls back to the bare label.
                workedSecs > 0 -> "小元正在干活 · 已 " + fmtWorked(workedSecs)
                else -> "小元正在干活"
            },
            Modifier.padding(start = 8.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
    Spacer(Modifier.size(10.dp))
}

/**
 * Adds items in a fixed order: one row per entry, then the executing indicator, streaming text,
 * queue, acceptance card or strip, and a hint for a new or empty session. Each block after the
 * entry rows adds at most one item.
 */
internal fun LazyListScope.addSessionItems(
    toolRunning: Boolean,
    streamText: String,
    pendingItems: MutableState<List<QueuedMsg>>,
    awaitingAccept: Boolean,
    taskAcc: TaskAcc?,
    sessionRef: AgentSessionRef,
    entries: MutableState<List<UiEntry>>,
    rowContent: (List<UiEntry>) -> AgentSessionItemContent,
    status: MutableState<String>,
    assistantText: MutableState<String>,
    workedSecs: Long,
    receipt: String,
    onUnqueue: (Int) -> Unit,
    onPass: () -> Unit,
    onRework: () -> Unit,
) {
    // entries is read once, so all entry rows are built from the same snapshot.
    val entriesList = entriesOf(entries)
    // 最后一条用户或助手消息的下标，无则为 -1
    val lastTurnIndex = entriesList.indexOfLast { it is UserEntry || it is AssistantEntry }
    // Each row calls rowContent with the full snapshot, then calls the result with this item scope
    // and the row's index.
    itemsIndexed(entriesList) { index, entry ->
        rowContent(entriesList)(this, index)
    }
    // 执行中且尚无助手文本（或工具正在调用）时显示执行提示
    if (status.value == "executing" && (assistantText.value.isEmpty() || toolRunning)) {
        item {
            executingIndicator(toolRunning, workedSecs)
        }
    }
    // 流式助手文本，末尾带光标
    if (streamText.isNotEmpty() && !toolRunning) {
        item {
            AssistantStreaming(streamText + " ▌")
            Spacer(Modifier.size(10.dp))
        }
    }
    if (pendingItems.value.isNotEmpty()) {
        item {
            pendingQueueItem(pendingItems, onUnqueue)
        }
    }
    if (awaitingAccept) {
        val acc = taskAcc
        // The acceptance card shows when there is no task record or acceptedAt is 0; once
        // accepted, the accepted strip with the round's receipt takes its place.
        if (acc == null || acc.acceptedAt == 0L) {
            item {
                AccCard(acc?.criteria ?: "", onPass, onRework)
                Spacer(Modifier.size(10.dp))
            }
        } else item { AccDoneStrip(acc.acceptedAt, acc.elapsedSec, receipt); Spacer(Modifier.size(10.dp)) }
    }
    // With no sid the new-task hint is shown even if entries exist; the empty-history hint needs a
    // sid as well.
    if (sessionRef.sid.isEmpty()) {
        item { Text("新任务：说清要做什么，第一句话发出就开工", color = StudioColors.muted, fontSize = 13.sp) }
    } else if (entriesOf(entries).isEmpty() && assistantText.value.isEmpty()) {
        // Needs no entries and no assistant text.
        item { Text("还没有记录", color = StudioColors.muted, fontSize = 13.sp) }
    }
}

// 排队中的消息：逐条列出，点 × 撤回到输入框
@Composable
private fun LazyItemScope.pendingQueueItem(queue: MutableState<List<QueuedMsg>>, onUnqueue: (Int) -> Unit) {
    // Right-aligns queued messages; tapping a row's icon passes that row's index to onUnqueue,
    // which unqueue expects to be in range.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        queue.value.forEachIndexed { i, m ->
            Row(
                Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(StudioColors.panel).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets long text shrink to make room for the icon while
                // short text keeps its own width. Text with no words shows the image count
                // instead.
                Text("排队 · " + m.text.ifEmpty { "图片 ${m.imgs.size} 张" }, color = StudioColors.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                Icon(Lc.x, "撤回", Modifier.padding(start = 8.dp).size(14.dp).clickable { onUnqueue(i) }, tint = StudioColors.muted)
            }
        }
    }
    Spacer(Modifier.size(4.dp))
}
