package com.veldetec.baton.ui.tasks

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.StaffdEvent
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

// 拉取一个执行域文件并按类型展开：图片→查看器、文本→弹层、二进制→应用内 PDF 或交给手机上能打开的应用；不可预览→错误条。
// artifactBusy 非空 = 正在拉取（存放路径），拉取期间不再接新请求。
private fun openArtifact(
    scope: CoroutineScope,
    artifactBusy: MutableState<String>,
    artifactErr: MutableState<String>,
    container: AppContainer,
    ref: AgentSessionRef,
    ctx: Context,                                  // binary 落盘 + 交给手机上能打开的应用
    viewer: MutableState<String>,
    textViewer: MutableState<Pair<String, String>>,
    pdfViewer: MutableState<Pair<String, File>>,
    path: String,
) {
    // Only one fetch runs at a time. A second request during a fetch is dropped, not queued.
    if (artifactBusy.value.isNotEmpty()) return
    artifactErr.value = ""
    artifactBusy.value = path
    scope.launch {
        runCatching { container.stafd.fetchArtifactRaw(ref.sid, path) }
            .onSuccess { obj ->
                // 只取字符串字段；缺失或非字符串按空串
                fun str(key: String): String = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
                when (str("kind")) {
                    "image" -> {
                        val b64 = str("b64")
                        // With no mime this builds "data:image/png;base64," followed by the
                        // payload.
                        if (b64.isNotEmpty()) viewer.value = "data:" + (str("mime").ifEmpty { "image/png" }) + ";base64," + b64
                        else artifactErr.value = "这个文件预览不了"
                    }
                    "text" -> textViewer.value = basenameOf(path) to str("text")
                    "binary" -> {
                        val hint = basenameOf(path)
                        val file = withContext(Dispatchers.IO) { saveArtifactToFile(ctx, hint, obj) }   // IO 线程落成本地文件，不占主线程
                        when {
                            file == null -> artifactErr.value = "这个文件预览不了"
                            // The extension is checked only after saving succeeded. A null file
                            // has already been reported above.
                            artiExtOf(hint) == "pdf" -> pdfViewer.value = hint to file     // 应用内渲染
                            openArtifactExternal(ctx, hint, file) -> {}                   // 交给本机能打开的应用
                            else -> artifactErr.value = "手机上没装能打开这类文件的应用，回电脑处理（网页端可下载）"
                        }
                    }
                    else -> artifactErr.value = "这类文件手机上看不了，回电脑处理"
                }
            }
            .onFailure { e -> artifactErr.value = e.message ?: "文件拉取失败" }
        // Runs after both success and failure, so the busy mark clears either way.
        artifactBusy.value = ""
    }
}

// 事件 seq 越过验收水位（> accSeq）→ 清 acceptedAt 并存盘。
private fun accInvalidate(container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, evSeq: Long) {
    val cur = acc.value ?: return
    // A zero acceptedAt or accSeq means nothing to invalidate. Only a strictly later seq clears
    // it: with accSeq 40, seq 41 clears and seq 40 does not.
    if (cur.acceptedAt != 0L && cur.accSeq != 0L && evSeq > cur.accSeq) {
        cur.copy(acceptedAt = 0L).also { acc.value = it; container.taskAcc.save(ref.sid, it) }
    }
}

// task_acc 事件：accept 记下验收时刻（accSeq 为 0 时取事件 seq）并清 pending，rework 清 acceptedAt；变更都存盘。
private fun accSyncFromEvent(container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, accPending: MutableState<Boolean>, ev: StaffdEvent) {
    val action = dataStr(ev, "action")
    if (action != "accept" && action != "rework") return
    val cur = acc.value ?: TaskAcc()
    if (action == "accept") {
        // A repeated accept changes nothing and is not saved again.
        if (cur.acceptedAt == 0L) {
            // Event ts is in seconds and is stored as milliseconds, so ts 1700 becomes 1700000. A
            // ts of zero or less falls back to the current time.
            val next = cur.copy(acceptedAt = if (ev.ts > 0L) ev.ts * 1000 else System.currentTimeMillis(),
                                accSeq = cur.accSeq.takeIf { it != 0L } ?: ev.seq)
            acc.value = next
            accPending.value = false
            container.taskAcc.save(ref.sid, next)
        }
    } else {
        if (cur.acceptedAt != 0L) {
            val next = cur.copy(acceptedAt = 0L)
            acc.value = next
            container.taskAcc.save(ref.sid, next)
        }
    }
}

// runStart = 新一轮 running/executing 的起点 ts，runEnd = 终态 ts；tsRange = 首/末事件 ts。
internal fun apply(tsRange: LongArray, plan: MutableState<List<PlanItem>?>, runStart: MutableState<Long>, runEnd: MutableState<Long>, running: MutableState<Boolean>, stepTimes: MutableState<List<Pair<String, Long>>>, isBusy: MutableState<Boolean>, streamText: MutableState<String>, lastSeq: MutableState<Long>, currentPhase: MutableState<String>, toolCount: MutableState<Long>, conclusive: MutableState<Boolean?>, landed: MutableState<Boolean?>, accPending: MutableState<Boolean>, container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, uiEntries: MutableState<List<UiEntry>>, userError: MutableState<String>, ev: StaffdEvent) {
    // Deltas bypass the seq check below and never move lastSeq. They are ignored while isBusy is
    // set.
    if (ev.kind == "task_delta") {                                // 流式增量：不进 timeline
        if (isBusy.value) return
        if (dataBoolOpt(ev, "reset") == true) { streamText.value = "" } else { streamText.value += ev.text }
        return
    }
    // Replayed or duplicate events are dropped. lastSeq advances before dispatch, so events that
    // return early still count as seen.
    if (ev.seq <= lastSeq.value) return
    lastSeq.value = ev.seq
    // tsRange[0] is set once from the first positive ts. tsRange[1] follows the latest one.
    if (ev.ts > 0) { if (tsRange[0] == 0L) tsRange[0] = ev.ts; tsRange[1] = ev.ts }
    // A return inside this run block leaves apply itself, so task_acc and state events never reach
    // reduceEvent or the stream clear below. Only task_user and other kinds fall through.
    run {
        when (ev.kind) {
            "task_acc" -> { accSyncFromEvent(container, ref, acc, accPending, ev); return }     // 验收单源收敛
            "state_changed", "task_state" -> {
                if (ev.kind == "task_state") streamText.value = ""   // 最终版接管流式稿
                val to = dataStr(ev, "to")
                // created/queued，或上一轮已 done/failed/stopped 后再进 running/executing：清计划表。
                if (to == "created" || to == "queued" ||
                    ((to == "running" || to == "executing") && (currentPhase.value == "done" || currentPhase.value == "failed" || currentPhase.value == "stopped"))
                ) plan.value = null
                if (to.isNotEmpty()) currentPhase.value = phaseOf(to)
                if (to in TERMINAL_TOS || to == "running" || to == "executing") isBusy.value = false
                if (to == "done") { toolCount.value = dataLong(ev, "tools"); conclusive.value = dataBoolOpt(ev, "conclusive"); landed.value = dataBoolOpt(ev, "landed") }
                if (to == "running" || to == "executing") {       // 新一轮：重开计时
                    if (ev.ts > 0) { runStart.value = ev.ts; runEnd.value = 0L }
                    accPending.value = false
                    accInvalidate(container, ref, acc, ev.seq)    // 有进展 ⇒ 失效上轮验收
                }
                if (to == "created" || to == "queued") { accPending.value = false; accInvalidate(container, ref, acc, ev.seq) }
                // 终态：闭合计时
                if (to in TERMINAL_TOS) { if (ev.ts > 0) runEnd.value = ev.ts }
                if (to in TERMINAL_TOS) running.value = false
                return
            }
            "task_user" -> {                                      // 用户消息落地：没有同文待发、但有同文失败时清错误提示
                val users = uiEntries.value.filterIsInstance<UserEntry>()
                val pend = users.any { e -> e.pending && e.text == ev.text }
                if (!pend && users.any { e -> e.bad && e.text == ev.text }) userError.value = ""
            }
        }
        streamText.value = ""
    }
    // Writing back a new list gives the state a new instance, so observers see the change.
    val list = uiEntries.value.toMutableList()       // 其余事件交给 reduceEvent：在副本上改，再整体写回
    reduceEvent(list, ev, true, runStart, runEnd, plan, stepTimes)
    uiEntries.value = list
}
