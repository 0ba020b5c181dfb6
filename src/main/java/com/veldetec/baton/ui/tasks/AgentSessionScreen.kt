/*
 * Runs the screen for one agent task. It replays a session's stored events and then its live event
 * stream through apply, which drops already-seen events by seq and folds the rest into shared
 * MutableState holders: timeline, plan, run times, phase and acceptance record. Input arrives by
 * typing, by hold-to-talk transcription or as attached images. Sending, queue draining and
 * artifact opening run in coroutines on the screen's scope and report problems through one
 * error-bar string. Acceptance changes persist through container.taskAcc and the picked brain
 * through container.kv. Helpers receive state holders as parameters rather than owning them, so
 * the composable creates each holder once with remember and passes the same instances everywhere.
 */
package com.veldetec.baton.ui.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.img.Img
import com.veldetec.baton.core.staffd.StaffdEvent
import com.veldetec.baton.core.tasks.QueueFlusher
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.core.tasks.TaskTpl
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.awaitEachGestureHold
import com.veldetec.baton.ui.components.openSheetShuttingIme
import com.veldetec.baton.ui.theme.StudioColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Small state accessors and setters for the screen, plus helpers that save a task
// template and build the brain JSON.
internal fun entriesOf(state: MutableState<List<UiEntry>>) = state.value
private fun titleOf(state: MutableState<String>) = state.value
private fun subtitleOf(state: MutableState<String>) = state.value
private fun inputOf(state: MutableState<TextFieldValue>) = state.value
private fun readyOf(state: MutableState<Boolean>) = state.value
private fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun hintOf(state: MutableState<String>) = state.value
/**
 * Puts the caret after the last character, so for "abc" the selection is the collapsed range 3..3.
 * Streamed transcription relies on this to keep the insertion point at the end while the text
 * grows piece by piece.
 */
internal fun setInputEnd(state: MutableState<TextFieldValue>, text: String) {
    setInput(state, TextFieldValue(text, selection = TextRange(text.length)))
}
internal fun historyOf(state: MutableState<List<String>>) = state.value
private fun sendingOf(state: MutableState<Boolean>) = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingOf(state: MutableState<Boolean>) = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun modelOf(state: MutableState<String>) = state.value
private fun sessionIdOf(state: MutableState<String>) = state.value
private fun elapsedOf(state: MutableState<Long>) = state.value
private fun setElapsed(state: MutableState<Long>, value: Long) { state.value = value }
private fun runningOf(state: MutableState<Boolean>) = state.value
internal fun setRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun accOf(state: MutableState<TaskAcc?>) = state.value
private fun startedOf(state: MutableState<Long>) = state.value
internal fun setStarted(state: MutableState<Long>, value: Long) { state.value = value }
internal fun dirtyOf(state: MutableState<Boolean?>) = state.value
internal fun persistedOf(state: MutableState<Boolean?>) = state.value
private fun showSaveOf(state: MutableState<Boolean>) = state.value
private fun setShowSave(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showTplOf(state: MutableState<Boolean>) = state.value
private fun setShowTpl(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sizeOf(state: MutableState<Pair<Int, Int>>) = state.value
private fun menuOpenOf(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pathOf(state: MutableState<String>) = state.value
private fun confirmOf(state: MutableState<Boolean>) = state.value
private fun setConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun modelPairOf(state: MutableState<Pair<String, String?>>) = state.value
private fun filePairOf(state: MutableState<Pair<String, File>>) = state.value
private fun errorOf(state: MutableState<String>) = state.value
private fun noteOf(state: MutableState<String>) = state.value
private fun scrollOf(state: MutableState<Boolean>) = state.value
private fun setScroll(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun listeningOf(state: MutableState<Boolean>) = state.value
private fun setListening(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun draftingOf(state: MutableState<Boolean>) = state.value
private fun setDrafting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun busyOf(state: MutableState<Boolean>) = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun closingOf(state: MutableState<Boolean>) = state.value
internal fun setClosing(state: MutableState<Boolean>, value: Boolean) { state.value = value }


/**
 * Returns without saving when the current user id is empty or the name is empty. The criteria come
 * from the current acceptance record, or are empty when there is none, and are stripped off the
 * end of the name before saving. The same timestamp fills both trailing time fields of the
 * TaskTpl. savedState turns true only after save returns, which swaps the save chip in sessionItem
 * for its saved label.
 */
private fun saveAsTpl(
    container: AppContainer, name: String, ref: AgentSessionRef,
    accState: MutableState<TaskAcc?>, savedState: MutableState<Boolean>
) {
    val uid = container.cloud.currentUserId(); if (uid.isEmpty()) return
    if (name.isEmpty()) return
    val criteria = accState.value?.criteria ?: ""
    val now = System.currentTimeMillis()
    container.taskTpl.save(uid, TaskTpl(container.taskTpl.newId(), ref.projectName, ref.projectId, ref.projectName, stripCriteriaSuffix(name, criteria), criteria,
        accState.value?.elapsedSec, now, now))
    savedState.value = true
}

// 模板名去掉末尾附带的验收标准原文，例如 "做周报\n每周一发" 与 criteria "每周一发" 得 "做周报"
internal fun stripCriteriaSuffix(name: String, criteria: String): String = name.removeSuffix(criteria).trim()

private fun queueOf(state: MutableState<List<QueuedMsg>>) = state.value
private fun expandedOf(state: MutableState<Boolean>) = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun providersOf(state: MutableState<List<CloudProvider>>) = state.value

/**
 * Drafts have no sid yet, so their key falls back to the project id. sid "" with projectId "p1"
 * gives "studio-task-brain-draft-p1", while sid "s9" gives "studio-task-brain-s9". A pick made on
 * a draft is therefore stored under a different key than the session the draft later opens.
 */
internal fun brainKvKey(r: AgentSessionRef): String =
    "studio-task-brain-" + if (r.sid.isEmpty()) "draft-${r.projectId}" else r.sid

private fun brainIdOf(state: MutableState<String>) = state.value
private fun setBrainId(state: MutableState<String>, value: String) { state.value = value }
private fun enabledOf(state: MutableState<Boolean>) = state.value
private fun setThinking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sourceOf(state: MutableState<String>) = state.value
private fun selectedIndexOf(state: MutableState<Int>) = state.value
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun thinkingOf(state: MutableState<String>) = state.value
private fun versionOf(state: MutableState<String>) = state.value

/**
 * Falls back from alias to name to provider_type, skipping empty strings. For example, alias ""
 * and name "Work" yield "Work", and both empty yield the provider_type.
 */
internal fun brainLabelOf(p: CloudProvider): String =
    p.alias.ifEmpty { p.name.ifEmpty { p.provider_type } }

// Without a picked local provider only cloud thinking can be requested; a picked
// provider that no longer exists is cleared and forgotten.
internal fun buildBrain(brainState: MutableState<String>, thinkingState: MutableState<String>, providersState: MutableState<List<CloudProvider>>, container: AppContainer, ref: AgentSessionRef): JsonObject? {
    // An empty pick means following the cloud server. In that case thinking "on" yields
    // {"source":"cloud","thinking":"on"}, and any other thinking value yields null.
    if (brainIdOf(brainState).isEmpty()) {
        if (thinkingOf(thinkingState) == "on") return buildJsonObject { put("source", JsonPrimitive("cloud")); put("thinking", JsonPrimitive("on")) }
        return null
    }
    // The stored pick is matched against the loaded provider list by provider_id.
    val p = providersOf(providersState).firstOrNull { it.provider_id == brainIdOf(brainState) }
    if (p == null) {
        setBrainId(brainState, "")
        // Writing an empty string under the same kv key keeps storage in step with the cleared
        // state, so the next load of this screen starts with no pick.
        container.kv.putString(brainKvKey(ref), "")
        return null
    }
    // Only "anthropic" keeps its own type; every other provider_type, such as "custom", is sent as
    // "openai".
    val pt = if (p.provider_type == "anthropic") "anthropic" else "openai"
    return buildJsonObject {
        put("source", JsonPrimitive("local"))
        put("service", buildJsonObject {
            // Inside service, id carries p.provider_id and the provider_id key carries
            // p.provider_type. provider_type carries the mapped value pt, and thinking is copied
            // from the thinking state as it is stored.
            put("id", JsonPrimitive(p.provider_id)); put("provider_id", JsonPrimitive(p.provider_type)); put("name", JsonPrimitive(p.name))
            put("alias", JsonPrimitive(p.alias)); put("base_url", JsonPrimitive(p.base_url)); put("model_id", JsonPrimitive(p.model_id))
            put("provider_type", JsonPrimitive(pt)); put("thinking", JsonPrimitive(thinkingOf(thinkingState)))
        })
    }
}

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
    textViewer: MutableState<Pair<String, String>?>,
    pdfViewer: MutableState<Pair<String, File>?>,
    path: String,
) {
    if (artifactBusy.value.isNotEmpty()) return
    // Clearing the old error first and recording the path lets agentSessionItem show the opening
    // label on this entry and disable clicks on every entry until the fetch ends.
    artifactErr.value = ""
    artifactBusy.value = path
    scope.launch {
        // The kind field of the returned JSON object picks the branch. Any exception thrown by the
        // fetch lands in onFailure, whose message falls back to a fixed text when null.
        runCatching { container.stafd.fetchArtifactRaw(ref.sid, path) }
            .onSuccess { obj ->
                // 只取字符串字段；缺失或非字符串按空串
                fun str(key: String): String = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
                when (str("kind")) {
                    "image" -> {
                        val b64 = str("b64")
                        // Builds a data URL for the image viewer, defaulting the MIME type to
                        // image/png. For example, mime "" and b64 "XYZ" give
                        // "data:image/png;base64,XYZ", and an empty b64 shows the preview error
                        // instead.
                        if (b64.isNotEmpty()) viewer.value = "data:" + (str("mime").ifEmpty { "image/png" }) + ";base64," + b64
                        else artifactErr.value = "这个文件预览不了"
                    }
                    "text" -> textViewer.value = basenameOf(path) to str("text")
                    "binary" -> {
                        val hint = basenameOf(path)
                        val file = withContext(Dispatchers.IO) { saveArtifactToFile(ctx, hint, obj) }   // IO 线程落成本地文件，不占主线程
                        when {
                            // Checked in order: no saved file is an error, a pdf extension opens
                            // in the in-app viewer, and only then is an external app tried, whose
                            // boolean result decides whether the no-app message appears.
                            file == null -> artifactErr.value = "这个文件预览不了"
                            artiExtOf(hint) == "pdf" -> pdfViewer.value = hint to file     // 应用内渲染
                            openArtifactExternal(ctx, hint, file) -> {}                   // 交给本机能打开的应用
                            else -> artifactErr.value = "手机上没装能打开这类文件的应用，回电脑处理（网页端可下载）"
                        }
                    }
                    else -> artifactErr.value = "这类文件手机上看不了，回电脑处理"
                }
            }
            .onFailure { e -> artifactErr.value = e.message ?: "文件拉取失败" }
        // Reset after the success or failure branch finishes, which re-enables the artifact rows
        // and lets the next request through the guard above.
        artifactBusy.value = ""
    }
}

// 事件 seq 越过验收水位（> accSeq）→ 清 acceptedAt 并存盘。
private fun accInvalidate(container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, evSeq: Long) {
    // Needs both a recorded acceptance and a non-zero watermark. With acceptedAt set and accSeq
    // 40, an event with seq 41 clears acceptedAt while seq 40 or lower leaves it. When accSeq is 0
    // nothing is cleared. Only acceptedAt is reset; accSeq keeps its value.
    val cur = acc.value ?: return
    if (cur.acceptedAt != 0L && cur.accSeq != 0L && evSeq > cur.accSeq) {
        cur.copy(acceptedAt = 0L).also { acc.value = it; container.taskAcc.save(ref.sid, it) }
    }
}

// task_acc 事件：accept 记下验收时刻（accSeq 为 0 时取事件 seq）并清 pending，rework 清 acceptedAt；变更都存盘。
private fun accSyncFromEvent(container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, accPending: MutableState<Boolean>, ev: StaffdEvent) {
    val action = dataStr(ev, "action")
    if (action != "accept" && action != "rework") return
    // A missing record starts from a default TaskAcc(), so an accept event can create the record
    // from nothing.
    val cur = acc.value ?: TaskAcc()
    if (action == "accept") {
        // A repeated accept while already accepted changes nothing and saves nothing, so replayed
        // accept events are harmless.
        if (cur.acceptedAt == 0L) {
            // Event ts is in seconds and is scaled to milliseconds, so ts 1700 becomes 1700000. A
            // ts of 0 or less falls back to the device clock.
            val next = cur.copy(acceptedAt = if (ev.ts > 0L) ev.ts * 1000 else System.currentTimeMillis(),
                                accSeq = cur.accSeq.takeIf { it != 0L } ?: ev.seq)
            acc.value = next
            accPending.value = false
            container.taskAcc.save(ref.sid, next)
        }
    } else {
        // A rework on a record that is not accepted is a no-op and writes nothing to storage.
        if (cur.acceptedAt != 0L) {
            val next = cur.copy(acceptedAt = 0L)
            acc.value = next
            container.taskAcc.save(ref.sid, next)
        }
    }
}

// runStart = 新一轮 running/executing 的起点 ts，runEnd = 终态 ts；tsRange = 首/末事件 ts。
internal fun apply(tsRange: LongArray, plan: MutableState<List<PlanItem>?>, runStart: MutableState<Long>, runEnd: MutableState<Long>, running: MutableState<Boolean>, stepTimes: MutableState<List<Pair<String, Long>>>, isBusy: MutableState<Boolean>, streamText: MutableState<String>, lastSeq: MutableState<Long>, currentPhase: MutableState<String>, toolCount: MutableState<Long>, conclusive: MutableState<Boolean?>, landed: MutableState<Boolean?>, accPending: MutableState<Boolean>, container: AppContainer, ref: AgentSessionRef, acc: MutableState<TaskAcc?>, uiEntries: MutableState<List<UiEntry>>, userError: MutableState<String>, ev: StaffdEvent) {
    if (ev.kind == "task_delta") {                                // 流式增量：不进 timeline
        // Deltas are dropped while isBusy is set. The state branch below clears isBusy once the
        // task reaches running, executing or a terminal state.
        if (isBusy.value) return
        // reset=true empties the draft; otherwise the event text is appended, so deltas "Hel" and
        // "lo" build "Hello".
        if (dataBoolOpt(ev, "reset") == true) { streamText.value = "" } else { streamText.value += ev.text }
        return
    }
    // Deltas skip this check, but every other event is deduplicated by seq. With lastSeq 12, an
    // event with seq 12 is dropped and seq 13 is applied. Because the stream replays from the
    // start after the snapshot, this check keeps events from being applied twice. It relies on
    // seqs rising across the whole session.
    if (ev.seq <= lastSeq.value) return
    lastSeq.value = ev.seq
    // tsRange[0] is set by the first event with a positive ts and then kept; tsRange[1] follows
    // the latest such event.
    if (ev.ts > 0) { if (tsRange[0] == 0L) tsRange[0] = ev.ts; tsRange[1] = ev.ts }
    // The returns inside run leave apply itself, so task_acc and state events never reach
    // reduceEvent. task_user and every other kind fall out of run, clear the streaming draft and
    // continue to the timeline update below.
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
                // An empty to leaves currentPhase unchanged; otherwise the stored phase is
                // whatever phaseOf returns for it.
                if (to.isNotEmpty()) currentPhase.value = phaseOf(to)
                // Busy is cleared on terminal states and on running or executing, which lets
                // streaming deltas through again.
                if (to in TERMINAL_TOS || to == "running" || to == "executing") isBusy.value = false
                // Only a done event fills the round summary: the tools count and the conclusive
                // and landed flags are read from its data.
                if (to == "done") { toolCount.value = dataLong(ev, "tools"); conclusive.value = dataBoolOpt(ev, "conclusive"); landed.value = dataBoolOpt(ev, "landed") }
                if (to == "running" || to == "executing") {       // 新一轮：重开计时
                    // Only events with a positive ts restart the clock. Resetting runEnd to 0
                    // marks the round as open until a terminal event closes it.
                    if (ev.ts > 0) { runStart.value = ev.ts; runEnd.value = 0L }
                    accPending.value = false
                    accInvalidate(container, ref, acc, ev.seq)    // 有进展 ⇒ 失效上轮验收
                }
                // A created or queued task also drops the pending acceptance flag and invalidates
                // any acceptance whose watermark this event passes.
                if (to == "created" || to == "queued") { accPending.value = false; accInvalidate(container, ref, acc, ev.seq) }
                // 终态：闭合计时
                if (to in TERMINAL_TOS) { if (ev.ts > 0) runEnd.value = ev.ts }
                // running is set false only on terminal states; a running or executing event does
                // not set it back to true here.
                if (to in TERMINAL_TOS) running.value = false
                return
            }
            "task_user" -> {                                      // 用户消息落地：没有同文待发、但有同文失败时清错误提示
                // Matching is by exact text. The hint clears only when no pending entry has the
                // same text and at least one failed entry does.
                val users = uiEntries.value.filterIsInstance<UserEntry>()
                val pend = users.any { e -> e.pending && e.text == ev.text }
                if (!pend && users.any { e -> e.bad && e.text == ev.text }) userError.value = ""
            }
        }
        streamText.value = ""
    }
    val list = uiEntries.value.toMutableList()       // 其余事件交给 reduceEvent：在副本上改，再整体写回
    reduceEvent(list, ev, true, runStart, runEnd, plan, stepTimes)
    // Assigning the changed copy gives the state a new value, which is what lets composables
    // reading uiEntries see the change; the old list is never mutated.
    uiEntries.value = list
}

/**
 * Streams the recording to transcription, showing partial text live in the input and then
 * replacing it with the final result. Text present before recording is kept as a prefix joined by
 * one space: base "hi" with pieces "wor" and "ld" shows "hi wor" and then "hi world". The phase is
 * set to Transcribing before the coroutine starts and returned to Idle in finally, whatever the
 * outcome.
 */
private fun transcribeAndFill(
    c: AppContainer,
    scope: CoroutineScope,
    input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
    barErr: MutableState<String>,
    wav: ByteArray,
) {
    c.voice.phase.value = VoiceRecorder.Phase.Transcribing
    scope.launch {
        // base is captured once, so anything typed while pieces arrive is overwritten by the next
        // piece.
        val base = inputOf(input).text.trim()
        var streamed = ""
        try {
            val final = c.stafd.transcribeWavStream(wav) { piece ->
                streamed += piece
                // 实时出字：草稿区边说边出（插入点=末尾）
                setInputEnd(input, if (base.isNotEmpty()) "$base $streamed" else streamed)
            }
            // An empty final result counts as not heard. It shows the bar error and leaves
            // whatever streamed text is already in the input.
            if (final.isNotEmpty()) {
                // 以最终结果为准
                setInputEnd(input, if (base.isNotEmpty()) "$base $final" else final)
                // 进编辑模式
                setEditMode(editMode, true)
            } else {
                setBarError(barErr, "没听清，再试一次")
            }
        } catch (e: Exception) {
            // 识别失败：草稿仍是流式拼出的内容时，撤回到录音前的文字
            val combined = if (base.isNotEmpty()) "$base $streamed" else streamed
            // Example: with base "hi" and streamed "wor", the input is reset to "hi" only if it
            // still reads exactly "hi wor".
            if (inputOf(input).text == combined) {
                setInput(input, TextFieldValue(base))
            }
            setBarError(barErr, e.message ?: "转写没成")
        } finally {
            c.voice.phase.value = VoiceRecorder.Phase.Idle
        }
    }
}

private fun stopAndTranscribe(
    c: AppContainer,
    scope: CoroutineScope,
    barErr: MutableState<String>,
    input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
) {
    // Returns unless the recorder is currently in the Recording phase.
    if (c.voice.phase.value != VoiceRecorder.Phase.Recording) return
    // The duration is read before stop runs inside the coroutine. Less than one whole second is
    // rejected as too short below.
    val secs = (c.voice.elapsedSec.value as Number).toInt()
    scope.launch {
        val wav = c.voice.stop()
        when {
            // Order matters: a failed microphone init is reported first, then a null or sub-second
            // recording, and only otherwise is the audio transcribed.
            c.voice.initFailed.value -> setBarError(barErr, "这里开不了麦克风")
            wav == null || secs < 1 -> setBarError(barErr, "说话时间太短，没听清")
            else -> transcribeAndFill(c, scope, input, editMode, barErr, wav)
        }
    }
}

private fun isMenuOpen(v: MutableState<Boolean>): Boolean = v.value

private fun isSheetOpen(v: MutableState<Boolean>): Boolean = v.value

private fun setSheetOpen(v: MutableState<Boolean>, open: Boolean) {
    v.value = open
}

private fun beginRecording(
    context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
    c: AppContainer, scope: CoroutineScope,
    barErr: MutableState<String>, input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
) {
    // Starts recording only when RECORD_AUDIO is already granted. Otherwise it asks for the
    // permission and returns; since the micPerm callback only reports a denial, the user has to
    // press again after granting.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED
    ) {
        // The callback given to start runs the same stop-and-transcribe path as releasing the
        // button.
        c.voice.start { stopAndTranscribe(c, scope, barErr, input, editMode) }
        c.stafd.preheat()   // 开录同时预热 STAFd
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Per-message image cap, shared by addImage and the multi-picker launcher's maximum count.
 */
private const val MAX_IMG_PER_SEND = 4
private fun imageList(s: MutableState<List<String>>) = s.value
private fun setImageList(s: MutableState<List<String>>, v: List<String>) { s.value = v }
private fun setBarError(s: MutableState<String>, v: String) { s.value = v }
internal fun setEditMode(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun addImage(
    images: MutableState<List<String>>, barErr: MutableState<String>, b64: String,
) {
    // At the cap the image is dropped with a message: with 4 already pending, a fifth is refused.
    if (imageList(images).size >= MAX_IMG_PER_SEND) {
        setBarError(barErr, "一次最多带 $MAX_IMG_PER_SEND 张图，先删几张再添")
        return
    }
    // A successful add clears any earlier bar error and appends by building a new list, so
    // observers of images see the change.
    setBarError(barErr, "")
    setImageList(images, imageList(images) + b64)
}

private fun onCameraResult(
    c: AppContainer, scope: CoroutineScope, context: Context,
    images: MutableState<List<String>>, barErr: MutableState<String>, it: ActivityResult,
) {
    // The ActivityResult itself is not read. The photo Uri comes from c.camera.consume(), and a
    // null Uri adds nothing.
    val u = c.camera.consume()
    if (u != null) {
        scope.launch { addCameraImage(context, u, images, barErr) }
    }
}

private fun onGalleryResult(
    scope: CoroutineScope, context: Context,
    images: MutableState<List<String>>, barErr: MutableState<String>, uris: List<Uri>,
) {
    // An empty list, as returned when the picker is dismissed, starts no work.
    if (uris.isNotEmpty()) {
        scope.launch { addGalleryImages(uris, context, images, barErr) }
    }
}

/** Collapsible card listing the files produced in this session; tapping an entry opens it. */
@Composable
private fun LazyItemScope.agentSessionItem(
    artifacts: MutableState<List<Pair<String, Long>>>,
    scope: CoroutineScope,
    container: AppContainer,
    ref: AgentSessionRef,
    ctx: Context,
    artifactsExpanded: MutableState<Boolean>,
    artifactsNote: MutableState<String>,
    artifactOpening: MutableState<String>,
    openArtifact: (String) -> Unit,
) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { artifactsExpanded.value = !artifactsExpanded.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (artifactsExpanded.value) Lc.chevronUp else Lc.chevronDown,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = StudioColors.muted,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "小元生成了 ${artifacts.value.size} 个文件",
                        color = Color(0xFF374151), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // The error note, the spacers and the file rows appear only while expanded. The
                // note is the artifact error string that openArtifact writes.
                if (artifactsExpanded.value) {
                    if (artifactsNote.value.isNotEmpty()) {
                        Spacer(Modifier.size(6.dp))
                        Text(artifactsNote.value, color = Color(0xFFB91C1C), fontSize = 12.sp)
                    }
                    Spacer(Modifier.size(8.dp))
                    // Each row's click handler is remembered per file pair and the listed keys, so
                    // recomposition reuses the same lambda.
                    artifacts.value.forEach { pair ->
                        val openHandler = remember(scope, container, ref, ctx, pair) {
                            { openArtifact(pair.first) }
                        }
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clickable(enabled = artifactOpening.value.isEmpty(), onClick = openHandler),
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White,
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFECEEF1)),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(artiIconOf(pair.first), fontSize = 15.sp)
                                Spacer(Modifier.size(8.dp))
                                Text(
                                    basenameOf(pair.first),
                                    color = Color(0xFF1F2937), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                                Spacer(Modifier.size(8.dp))
                                // The full path takes the remaining width and is cut with an
                                // ellipsis, so the name and the action label keep their room.
                                Text(
                                    pair.first,
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF9CA3AF), fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                                Text(
                                    if (artifactOpening.value == pair.first) "打开中…" else "点开看",
                                    color = Color(0xFF15803D), fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
}

/**
 * Footer row shown after a round ends. It holds a status prefix with duration, clock and receipt,
 * plus chips to resume, mark done and save a template. createdAt and latestRecordedTs are in
 * seconds, as the ×1000 for the clock shows: with 100 and 160, the duration passed to fmtWorked is
 * 60.
 */
@Composable
private fun LazyItemScope.sessionItem(
    createdAt: MutableState<Long>,
    latestRecordedTs: MutableState<Long>,
    ref: AgentSessionRef,
    container: AppContainer,
    scope: kotlinx.coroutines.CoroutineScope,
    showTpl: Boolean,
    initialText: String,
    pausedState: MutableState<String>,
    followUpDoneState: MutableState<Boolean?>,
    landedState: MutableState<Boolean?>,
    accState: MutableState<TaskAcc?>,
    markedDoneState: MutableState<Boolean>,
    tplSavedState: MutableState<Boolean>,
    receipt: String,
    onResume: () -> Unit,
) {
    // The duration part appears only when both times are set and the end is after the start;
    // otherwise it is empty.
    val pausedSecs = if (createdAt.value > 0L && latestRecordedTs.value > createdAt.value)
        " · 用时 " + fmtWorked(latestRecordedTs.value - createdAt.value) else ""
    // The clock part needs only a positive end time and converts it to milliseconds for
    // fmtAccClock.
    val pausedClock = if (latestRecordedTs.value > 0L)
        " · " + fmtAccClock(latestRecordedTs.value * 1000)
    else ""

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Checked top to bottom. Done with followUpDone false reads 待续, and done with landed false
        // reads 未落地. Any other done reads 已完成, failed reads 已失败, and every other phase, such as
        // stopped, reads 已停止.
        val prefix = when {
            pausedState.value == "done" && followUpDoneState.value == false -> "待续"
            pausedState.value == "done" && followUpDoneState.value != false && landedState.value == false -> "未落地"
            pausedState.value == "done" -> "已完成"
            pausedState.value == "failed" -> "已失败"
            else -> "已停止"
        }
        Text(
            text = prefix + pausedSecs + pausedClock + receipt,
            modifier = Modifier.weight(1f),
            color = StudioColors.muted,
            fontSize = 12.5.sp
        )
        // Resume/mark-done controls only for failed sessions or done but not fully landed.
        val showResumeControls = pausedState.value == "failed" ||
            (pausedState.value == "done" && (followUpDoneState.value == false || landedState.value == false))
        if (showResumeControls) {
            // The resume chip only calls onResume; the screen passes a callback that sends 继续 as a
            // new message.
            Text(
                text = "继续",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(StudioColors.muted.copy(alpha = 0.12f))
                    .clickable { onResume() }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = StudioColors.ink,
                fontSize = 12.sp
            )
            Spacer(Modifier.size(6.dp))
            // Mark-complete button — only for failed sessions or done but not fully landed.
            if (markedDoneState.value) {
                // After click: show only the label, no button.
                Text(text = "已标记完成", color = StudioColors.muted, fontSize = 12.sp)
            } else {
                // Before any click: always show the button for failed/unlanded sessions.
                Text(
                    text = "标记完成",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(StudioColors.goodSoft)
                        .clickable {
                            // Marking runs asynchronously, and the flag this chip depends on
                            // changes only after markDone sees success.
                            markDone(scope, ref, container, markedDoneState)
                        }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = StudioColors.good,
                    fontSize = 12.sp
                )
            }
        }
        // Save-as-template: only when allowed, the text is non-empty and it was not saved yet.
        val showSaveTpl = showTpl && initialText.isNotEmpty() && !tplSavedState.value
        if (showSaveTpl) {
            Spacer(Modifier.size(6.dp))
            Text(
                text = "存为模板",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(StudioColors.muted.copy(alpha = 0.12f))
                    .clickable {
                        // The template name is the initialText passed in, and the criteria come
                        // from the current acceptance record.
                        saveAsTpl(container, initialText, ref, accState, tplSavedState)
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = StudioColors.ink,
                fontSize = 12.sp
            )
        } else if (tplSavedState.value) {
            Spacer(Modifier.size(6.dp))
            Text(text = "已存模板", color = StudioColors.muted, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.size(10.dp))
}

/**
 * Launches the scroll so the click handler returns at once, handing the atBottom flag to the
 * helper.
 */
private fun scrollToLatestClick(scope: CoroutineScope, listState: LazyListState, latestClicked: MutableState<Boolean>) {
    scope.launch {
        scrollToEndAndSetAtBottom(listState, latestClicked)
    }
}
/**
 * Same pattern as the latest-click handler, handing the flag to the scroll-to-start helper.
 */
private fun scrollToEarliestClick(scope: CoroutineScope, listState: LazyListState, earliestClicked: MutableState<Boolean>) {
    scope.launch {
        scrollToStartAndClearAtBottom(listState, earliestClicked)
    }
}
// 标记完成 = 标记落地；成功后才换成「已标记完成」，失败可再点
private fun markDone(scope: CoroutineScope, ref: AgentSessionRef, container: AppContainer, markedDoneState: MutableState<Boolean>) {
    // markLandedCatching yields a nested result. Only an outer value whose inner isSuccess is true
    // sets the flag; any failure at either level leaves the chip clickable.
    scope.launch { if (markLandedCatching(container, ref).getOrNull()?.isSuccess == true) markedDoneState.value = true }
}
// Requests the microphone permission if not yet granted, otherwise clears the other flag.
private fun micClick(
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionRequestedState: MutableState<Boolean>,
    showPermDialogState: MutableState<Boolean>
) {
    if (!permissionRequestedState.value) {
        permLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
    } else {
        showPermDialogState.value = false
    }
}
// Sets the text state.
private fun setTextAction(v: String, field: MutableState<String>) { field.value = v }
// Removes the queued message at idx.
private fun unqueueAction(idx: Int, queueState: MutableState<List<QueuedMsg>>,
    ref: AgentSessionRef, container: com.veldetec.baton.AppContainer,
    input: MutableState<TextFieldValue>, textListState: MutableState<List<String>>) {
    unqueue(queueState, ref, container, input, textListState, idx)
}

// Dropdown menu items of the session screen: brain choices, the hint/retry item and the thinking toggle.
@Composable
private fun ColumnScope.AgentSessionScreenMenuItems(
    activeBrain: MutableState<String>,
    container: AppContainer,
    ref: AgentSessionRef,
    context: Context,
    scope: CoroutineScope,
    providersLoaded: Boolean,
    menuOpen: MutableState<Boolean>,
    brainBusy: MutableState<Boolean>,
    providers: MutableState<List<CloudProvider>>,
    thinking: MutableState<String>,
    brainErr: MutableState<String>,
    providersErr: MutableState<String>,
    providersReload: MutableState<Int>,
) {
    // 选大脑：空串 = 跟云端服务器走
    DropdownMenuItem(
        text = { Text("\u8ddf\u968f\u4e91\u7aef\u670d\u52a1\u5668", fontSize = 13.sp) },
        onClick = {
            pickBrain(activeBrain, brainBusy, menuOpen, providers, thinking, brainErr, "", container, ref, scope, context)
        },
    )
    // One item per loaded provider, labelled by brainLabelOf. Picking one passes its provider_id,
    // while the item above passes an empty id.
    providers.value.forEach { p ->
        DropdownMenuItem(
            text = { Text(brainLabelOf(p), fontSize = 13.sp) },
            onClick = {
                pickBrain(activeBrain, brainBusy, menuOpen, providers, thinking, brainErr, p.provider_id, container, ref, scope, context)
            },
        )
    }
    // 清单为空时给一条提示项；拉清单出错时显示错误，点它可重试
    if (providersLoaded && providers.value.isEmpty()) {
        DropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (providersErr.value.isNotEmpty()) {
                            "\u6e05\u5355\u6ca1\u62c9\u5230 \u00b7 \u70b9\u6b64\u91cd\u8bd5"
                        } else {
                            "\u8fd8\u6ca1\u914d\u6a21\u578b\u670d\u52a1"
                        },
                        color = StudioColors.ink,
                        fontSize = 12.5.sp,
                    )
                    Text(
                        if (providersErr.value.isNotEmpty()) {
                            providersErr.value
                        } else {
                            "用同一个账号在桌面版元问里配一个，这里就能选"
                        },
                        color = StudioColors.faint,
                        fontSize = 10.5.sp,
                        maxLines = 2,
                    )
                }
            },
            onClick = {
                // 只有出错时才把重试计数加一
                if (providersErr.value.isNotEmpty()) {
                    // Bumping providersReload re-keys the screen's provider LaunchedEffect. That
                    // effect then refetches with force set, because the count is above zero.
                    providersReload.value = providersReload.value + 1
                }
            },
        )
    }
    // 深度思考开关：开启时高亮并在右侧圆圈里画勾
    HorizontalDivider(
        thickness = 0.5.dp,
        color = StudioColors.line,
    )
    // Tapping the toggle goes through toggleTink with the brain and provider state, so a change
    // can be sent along with the current pick.
    DropdownMenuItem(
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "\u6df1\u5ea6\u601d\u8003",
                    color = if (thinking.value == "on") Color(0xFF5C56EC) else StudioColors.ink,
                    fontSize = 13.sp,
                )
                Text(
                    if (thinking.value == "on") {
                        "\u5df2\u5f00\u542f \u00b7 \u4ecd\u9650\u9884\u7b97"
                    } else {
                        "\u5df2\u5173\u95ed \u00b7 \u8dd1\u5f97\u66f4\u5feb"
                    },
                    color = StudioColors.faint,
                    fontSize = 10.5.sp,
                )
            }
        },
        onClick = {
            toggleTink(thinking, brainBusy, brainErr, container, ref, activeBrain, providers, scope)
        },
        trailingIcon = {
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(
                        if (thinking.value == "on") {
                            Color(0xFF5C56EC)
                        } else {
                            Color.Transparent
                        },
                    )
                    .border(
                        1.5.dp,
                        if (thinking.value == "on") {
                            Color(0xFF5C56EC)
                        } else {
                            StudioColors.faint
                        },
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (thinking.value == "on") {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.5.dp),
                    ) {
                        // Three points given as fractions of the canvas size form the tick, so it
                        // scales with the 16 dp circle minus its padding.
                        val path = Path().apply {
                            moveTo(size.width * 0.2f, size.height * 0.52f)
                            lineTo(size.width * 0.44f, size.height * 0.76f)
                            lineTo(size.width * 0.82f, size.height * 0.24f)
                        }
                        drawPath(
                            path,
                            color = Color.White,
                            style = Stroke(
                                width = 1.8.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
        },
    )
}

// Small helpers that open the IME-aware sheets and write or read the screen's state holders.

private fun openSheetFirst(
    view: View, focusManager: FocusManager, scope: CoroutineScope,
    state: MutableState<Boolean>,
) = openSheetShuttingIme(view, focusManager, scope) { state.value = true }

/**
 * Same behaviour as openSheetFirst: the open flag is set inside openSheetShuttingIme's callback
 * rather than directly.
 */
private fun openSheetSecond(
    view: View, focusManager: FocusManager, scope: CoroutineScope,
    state: MutableState<Boolean>,
) = openSheetShuttingIme(view, focusManager, scope) { state.value = true }

private fun setEntries(s: MutableState<List<UiEntry>>, v: List<UiEntry>) { s.value = v }
private fun setText(s: MutableState<String>, v: String) { s.value = v }
private fun setTitle(s: MutableState<String>, v: String) { s.value = v }
private fun setInput(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
private fun setHint(s: MutableState<String>, v: String) { s.value = v }
private fun setNames(s: MutableState<List<String>>, v: List<String>) { s.value = v }
private fun setLabel(s: MutableState<String>, v: String) { s.value = v }
private fun setSubtitle(s: MutableState<String>, v: String) { s.value = v }
private fun setAcc(s: MutableState<TaskAcc>, v: TaskAcc) { s.value = v }
private fun selectedIndex(s: State<Int>): Int = s.value
private fun setEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setRange(s: MutableState<Pair<Int, Int>?>, v: Pair<Int, Int>?) { s.value = v }
private fun setSearch(s: MutableState<String?>, v: String?) { s.value = v }
private fun setNamePair(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
private fun setFilePair(s: MutableState<Pair<String, File>?>, v: Pair<String, File>?) { s.value = v }
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setStatus(s: MutableState<String>, v: String) { s.value = v }

private fun setQueue(s: MutableState<List<QueuedMsg>>, v: List<QueuedMsg>) { s.value = v }

private fun setProviders(s: MutableState<List<CloudProvider>>, v: List<CloudProvider>) { s.value = v }

private fun setSession(s: MutableState<String>, v: String) { s.value = v }

private fun setModel(s: MutableState<String?>, v: String?) { s.value = v }
private fun setPath(s: MutableState<String?>, v: String?) { s.value = v }
private fun setAgent(s: MutableState<String?>, v: String?) { s.value = v }

private fun phaseOf(s: State<VoiceRecorder.Phase>): VoiceRecorder.Phase = s.value
private fun currentLevel(s: State<Int>): Int = s.value
private fun currentCount(s: State<Int>): Int = s.value

/**
 * Compresses the picked image to a data URL through Img and adds it through addImage, so the cap
 * applies. A read failure shows the exception message, or a fallback when there is none.
 */
private suspend fun addCameraImage(
    context: Context,
    uri: Uri,
    pendingImgs: MutableState<List<String>>,
    barErr: MutableState<String>
) {
    try {
        addImage(pendingImgs, barErr, Img.toCompressedDataUrl(context, uri))
    } catch (e: Exception) {
        barErr.value = e.message ?: "这张图读不出来——换一张试试"
    }
}

private suspend fun addGalleryImages(
    uris: List<Uri>,
    context: Context,
    pendingImgs: MutableState<List<String>>,
    barErr: MutableState<String>
) {
    // Adds picked images in order until four are pending, then stops with a note that the extras
    // were left out. A failure on one image is reported but the loop continues, and a later
    // successful add clears that message through addImage.
    for (uri in uris) {
        if (pendingImgs.value.size >= 4) {
            barErr.value = "一次最多带 4 张图，多选的没带上"
            break
        }
        try {
            addImage(pendingImgs, barErr, Img.toCompressedDataUrl(context, uri))
        } catch (e: Exception) {
            barErr.value = "有张图读不出来——其余的先发，这张换一张试试"
        }
    }
}

internal suspend fun deliverRework(
    c: AppContainer,
    ref: AgentSessionRef,
    rwork: String,
    barErr: MutableState<String>,
) {
    // getOrThrow turns a failed result into an exception, so runCatching's onFailure reports it
    // with the message prefixed. Success writes nothing.
    runCatching { c.stafd.reworkWorkorder(ref.sid, rwork).getOrThrow() }
        .onFailure { barErr.value = "工单返工同步失败：${it.message}" }
}

private suspend fun saveRecurring(
    c: AppContainer, ref: AgentSessionRef,
    recurringSaved: MutableState<Boolean>, barErr: MutableState<String>,
    recurringBusy: MutableState<Boolean>,
) {
    // The session id and the fixed value 604_800L are passed to recurringFromSession; a success
    // marks the menu item as saved.
    c.stafd.recurringFromSession(ref.sid, 604_800L)
        .onSuccess { recurringSaved.value = true }
        .onFailure { barErr.value = "转周期没成功：${it.message}" }
    // The caller sets recurringBusy before launching. Clearing it after either outcome re-enables
    // the menu item, unless recurringSaved has become true.
    recurringBusy.value = false
}

/**
 * 一场 Agent 任务（Shell.agentSession）：时间线先拉快照回放、再接事件流；输入区可打字、按住说话、带图；
 * 执行中发的话先排队，跑完逐条发出；跑完给验收卡、落地与回执、存模板、每周再跑。
 * 无 sid = 新任务草稿，第一句话连同验收标准开出任务。
 */
@Composable
fun AgentSessionScreen(ref: AgentSessionRef) {
    val c = StudioApp.container
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // 时间线与本轮状态（草稿开出 sid 后沿用同一套，回声气泡由 task_user 就地确认）
    val entries = remember { mutableStateOf<List<UiEntry>>(emptyList()) }
    val plan = remember { mutableStateOf<List<PlanItem>?>(null) }
    val planOpen = remember { mutableStateOf(false) }
    val runStart = remember { mutableStateOf(0L) }
    val runEnd = remember { mutableStateOf(0L) }
    val artifacts = remember { mutableStateOf<List<Pair<String, Long>>>(emptyList()) }
    val stopping = remember { mutableStateOf(false) }
    val streaming = remember { mutableStateOf("") }
    // Highest seq applied so far; apply drops any later event at or below it.
    val lastSeq = remember { mutableStateOf(0L) }
    val phase = remember { mutableStateOf("") }
    val doneTools = remember { mutableStateOf(0L) }
    val conclusive = remember { mutableStateOf<Boolean?>(null) }
    val landed = remember { mutableStateOf<Boolean?>(null) }
    // A plain array rather than state. apply writes the first and last event ts into it, and
    // nothing recomposes from those writes.
    val tsRange = remember { LongArray(2) }
    // Acceptance record for this sid, loaded once from taskAcc and saved back by the acceptance
    // helpers whenever it changes.
    val acc = remember { mutableStateOf(c.taskAcc.load(ref.sid)) }
    val accStale = remember { mutableStateOf(false) }
    val woReceipt = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // 输入区
    val barErr = remember { mutableStateOf("") }
    val input = remember { mutableStateOf(TextFieldValue("")) }
    val editMode = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val pendingImgs = remember { mutableStateOf<List<String>>(emptyList()) }
    // Queue loaded from storage, and reloaded whenever QueueFlusher.version emits.
    val queue = remember { mutableStateOf(c.taskQueue.load(ref.sid)) }
    val contractCriteria = remember { mutableStateOf("") }
    val reworkPending = remember { mutableStateOf(false) }
    // 任务大脑：选中的本地模型服务与深度思考
    val brainPick = remember { mutableStateOf(c.kv.getString(brainKvKey(ref)) ?: "") }
    val thinking = remember { mutableStateOf(c.kv.getString("studio.task.thinking") ?: "off") }
    val providers = remember { mutableStateOf<List<CloudProvider>>(emptyList()) }
    val providersLoaded = remember { mutableStateOf(false) }
    val providersErr = remember { mutableStateOf("") }
    // Counter used as a LaunchedEffect key: 0 means the first fetch, and any higher value a forced
    // retry.
    val providersReload = remember { mutableStateOf(0) }
    val brainBusy = remember { mutableStateOf(false) }
    // 弹层、文件与收尾
    val menuOpen = remember { mutableStateOf(false) }
    val plusOpen = remember { mutableStateOf(false) }
    val viewer = remember { mutableStateOf("") }
    val textViewer = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pdfViewer = remember { mutableStateOf<Pair<String, File>?>(null) }
    val artifactBusy = remember { mutableStateOf("") }
    val artifactErr = remember { mutableStateOf("") }
    val artifactsExpanded = remember { mutableStateOf(false) }
    val recurringSaved = remember { mutableStateOf(false) }
    val recurringBusy = remember { mutableStateOf(false) }
    val markedDone = remember { mutableStateOf(false) }
    val tplSaved = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val atBottom = remember { mutableStateOf(true) }
    // Bumped once a second while executing, so the worked-time text recomposes.
    val tick = remember { mutableStateOf(0L) }
    val editFocus = remember { FocusRequester() }
    val voicePhase by c.voice.phase.collectAsState()

    // 历史 + 实时：先拉快照回放，再接事件流（流从头重放，按 seq 丢掉已见过的）
    LaunchedEffect(ref.sid) {
        // Drafts have no session to load; they start from the empty holders above.
        if (ref.sid.isEmpty()) return@LaunchedEffect
        // Only the first element of the fetched pair is used. Snapshot events go through apply one
        // by one before the stream starts, so lastSeq already covers them when the stream replays.
        runCatching { c.stafd.fetchAgentSession(ref.sid).first }
            .onSuccess { evs -> evs.forEach { apply(tsRange, plan, runStart, runEnd, planOpen, artifacts, stopping, streaming, lastSeq, phase, doneTools, conclusive, landed, accStale, c, ref, acc, entries, barErr, it) } }
            .onFailure { barErr.value = it.message ?: "任务没拉到" }
        // Wrapped in runCatching, so a stream failure ends this effect without touching the error
        // bar.
        runCatching { streamAgentSessionEvents(c, ref, tsRange, plan, runStart, runEnd, planOpen, artifacts, stopping, streaming, lastSeq, phase, doneTools, conclusive, landed, accStale, acc, entries, barErr) }
    }
    // 模型服务清单；出错时菜单里的提示项可重试
    LaunchedEffect(providersReload.value) {
        // force is false on the first fetch and true for every retry, because providersReload only
        // grows.
        runCatching { c.cloud.listProviders(force = providersReload.value > 0) }
            .onSuccess { providers.value = it; providersErr.value = "" }
            .onFailure { providersErr.value = it.message ?: "清单没拉到" }
        // Set even after a failure, so the menu's hint item and its retry can show.
        providersLoaded.value = true
    }
    // 一轮结束：排队的消息发出下一条（与后台冲刷共用 QueueFlusher 的锁），再补本轮回执
    LaunchedEffect(ref.sid, phase.value) {
        // Runs each time the phase changes into a terminal state for an existing session; other
        // phases return at once.
        if (ref.sid.isEmpty() || phase.value !in TERMINAL_TOS) return@LaunchedEffect
        QueueFlusher.locked { QueueDrain(c, ref, queue, focusManager, scope, sending, barErr, input, pendingImgs, acc, accStale, entries, contractCriteria, brainPick, thinking, providers, reworkPending).run() }
        // The round summary and the work-order receipt load only after done, not after failed or
        // stopped.
        if (phase.value == "done") { loadDoneRound(c, ref, doneTools, conclusive, landed); loadWorkOrderReceipt(c, ref, woReceipt) }
    }
    // 后台冲刷动了存盘队列时跟上
    LaunchedEffect(ref.sid) { QueueFlusher.version.collect { if (ref.sid.isNotEmpty()) queue.value = c.taskQueue.load(ref.sid) } }
    // 执行中每秒刷新「已干活」时长
    LaunchedEffect(phase.value) { while (phase.value == "executing") { delay(1000); tick.value++ } }
    // 贴底跟随：在底部时新内容（含一轮结束后的验收卡、收尾条）进来就滚到底
    LaunchedEffect(listState) { snapshotFlow { !listState.canScrollForward }.collect { atBottom.value = it } }
    // Keyed on entry count, streamed length and phase. New rows, growing text or a phase change
    // scroll only when the list was already at the bottom.
    LaunchedEffect(entries.value.size, streaming.value.length, phase.value) { if (atBottom.value) scrollToEndAndSetAtBottom(listState, atBottom) }
    // requestFocus can throw when the field is not yet attached; runCatching ignores that case.
    LaunchedEffect(editMode.value) { if (editMode.value) runCatching { editFocus.requestFocus() } }

    // A denial shows an error. A grant starts nothing, so recording begins on the next press.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) setBarError(barErr, "麦克风没授权，到系统设置里允许后再按住说话")
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onCameraResult(c, scope, ctx, pendingImgs, barErr, it) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_IMG_PER_SEND)) { onGalleryResult(scope, ctx, pendingImgs, barErr, it) }

    val answer = AnswerHandler(sending, input, ref, focusManager, pendingImgs, phase, entries, barErr, queue, c, scope, acc, accStale, contractCriteria, brainPick, thinking, providers, reworkPending)
    val rows = { list: List<UiEntry> -> AgentSessionItemContent(list, scope, c, ref, focusManager, brainPick, viewer, input, editMode, sending, pendingImgs, phase, entries, barErr, queue, acc, accStale, contractCriteria, thinking, providers, reworkPending) }
    // For example, doneTools 3 and woReceipt (2, 5) give " · 动手 3 次 · 第 2 轮交付 5 件"; zero tools and
    // no receipt give an empty string.
    val receipt = (if (doneTools.value > 0) " · 动手 ${doneTools.value} 次" else "") +
        (woReceipt.value?.let { " · 第 ${it.first} 轮交付 ${it.second} 件" } ?: "")
    // Reading tick.value inside let makes this recompute every second. The result is wall-clock
    // seconds minus runStart, so runStart 1000 read at 1065 gives 65. Outside executing, or
    // without a start time, it is 0.
    val workedSecs = if (phase.value == "executing" && runStart.value > 0) tick.value.let { System.currentTimeMillis() / 1000 - runStart.value } else 0L
    // Sending needs non-blank text or at least one image, and no send already in flight.
    val canSend = (input.value.text.isNotBlank() || pendingImgs.value.isNotEmpty()) && !sending.value
    val recording = voicePhase == VoiceRecorder.Phase.Recording

    // Back closes the plus sheet first, then the image viewer, then the text viewer, and only then
    // leaves the session.
    BackHandler {
        when {
            plusOpen.value -> plusOpen.value = false
            viewer.value.isNotEmpty() -> viewer.value = ""
            textViewer.value != null -> textViewer.value = null
            else -> Shell.agentSession.value = null
        }
    }
    Box(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            // 顶栏：返回、项目、状态、停止、任务大脑菜单
            Row(
                Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(Lc.chevronLeft, size = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = { Shell.agentSession.value = null })
                Column(Modifier.weight(1f).padding(start = 4.dp)) {
                    Text(ref.projectName.ifEmpty { "任务" }, color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (ref.path.isNotEmpty()) Text(ref.path, color = StudioColors.faint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The chip shows stopping as soon as the stop flag is set, even if the phase is
                // still executing.
                if (phase.value == "executing" || stopping.value) StateChip(if (stopping.value) "stopping" else "executing")
                if (phase.value == "executing" && !stopping.value) {
                    Text(
                        "停止",
                        Modifier.padding(start = 6.dp).clip(CircleShape).background(StudioColors.badSoft).clickable {
                            // Set before the call so the stop button hides at once; only a failure
                            // resets it and shows the error.
                            stopping.value = true
                            scope.launch { runCatching { stopAgentSession(c, ref) }.onFailure { stopping.value = false; setBarError(barErr, it.message ?: "没停下来") } }
                        }.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = StudioColors.bad, fontSize = 12.sp,
                    )
                }
                Box {
                    IconButton(Lc.sparkles, contentDescription = "任务大脑", onClick = { menuOpen.value = true })
                    DropdownMenu(menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        AgentSessionScreenMenuItems(brainPick, c, ref, ctx, scope, providersLoaded.value, menuOpen, brainBusy, providers, thinking, barErr, providersErr, providersReload)
                        // Weekly rerun needs a real session. It is disabled while a save is
                        // running or after one succeeded.
                        if (ref.sid.isNotEmpty()) DropdownMenuItem(
                            text = { Text(if (recurringSaved.value) "已转为每周再跑" else "每周再跑", fontSize = 13.sp) },
                            enabled = !recurringSaved.value && !recurringBusy.value,
                            onClick = { recurringBusy.value = true; scope.launch { saveRecurring(c, ref, recurringSaved, barErr, recurringBusy) } },
                        )
                    }
                }
            }
            // The plan card appears only while a plan exists; tapping it flips planOpen.
            plan.value?.let { Spacer(Modifier.size(8.dp)); TaskPlanCard(it, planOpen.value) { planOpen.value = !planOpen.value } }
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
                    addSessionItems(
                        entries.value.lastOrNull() is ActsEntry, streaming.value, queue,
                        phase.value == "done" && acc.value != null && !accStale.value, acc.value, ref, entries, rows, phase, streaming,
                        workedSecs, receipt, { i -> unqueueAction(i, queue, ref, c, input, pendingImgs) },
                        // 通过验收：交给 stafd，验收时刻以回流的 task_acc 事件为准；返工：下一句话即返工意见
                        { scope.launch { c.stafd.acceptWorkorder(ref.sid).onFailure { setBarError(barErr, it.message ?: "验收没成功") } } },
                        { reworkPending.value = true; editMode.value = true },
                    )
                    // The artifacts card appears only once at least one file is listed; its rows
                    // call openArtifact with their path.
                    if (artifacts.value.isNotEmpty()) item {
                        agentSessionItem(artifacts, scope, c, ref, ctx, artifactsExpanded, artifactErr, artifactBusy) { p ->
                            openArtifact(scope, artifactBusy, artifactErr, c, ref, ctx, viewer, textViewer, pdfViewer, p)
                        }
                        Spacer(Modifier.size(10.dp))
                    }
                    // The footer appears only for a real session in a terminal phase. Its template
                    // name is the first user message, or empty when there is none.
                    if (ref.sid.isNotEmpty() && phase.value in TERMINAL_TOS) item {
                        sessionItem(
                            runStart, runEnd, ref, c, scope, true, entries.value.filterIsInstance<UserEntry>().firstOrNull()?.text ?: "",
                            phase, conclusive, landed, acc, markedDone, tplSaved, receipt,
                        ) { answer("继续") }
                    }
                }
                // 跳到最早 / 最新
                Column(Modifier.align(Alignment.BottomEnd).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The up button shows once the first item has scrolled off; the down button
                    // shows whenever the list is not at the bottom.
                    if (listState.firstVisibleItemIndex > 0) IconButton(Lc.chevronUp, Modifier.clip(CircleShape).background(StudioColors.card), size = 36.dp, contentDescription = "回到最早") { scrollToEarliestClick(scope, listState, atBottom) }
                    if (!atBottom.value) IconButton(Lc.chevronDown, Modifier.clip(CircleShape).background(StudioColors.card), size = 36.dp, contentDescription = "回到最新") { scrollToLatestClick(scope, listState, atBottom) }
                }
            }
            // 输入区：错误条、返工提示、验收标准（仅新任务）、待发图片、输入行
            Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp)) {
                if (barErr.value.isNotEmpty()) ErrorBar(barErr.value)
                if (reworkPending.value) Text("返工：说清哪里要改，发出即按返工处理", color = StudioColors.accent, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 4.dp))
                // The criteria field appears only for drafts. Its text is passed to send and the
                // queue drain as contractCriteria.
                if (ref.sid.isEmpty()) OutlinedTextField(
                    contractCriteria.value, { contractCriteria.value = it }, Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    placeholder = { Text("验收标准（每行一条，可不填）", fontSize = 13.sp) }, textStyle = TextStyle(fontSize = 13.sp), maxLines = 4,
                )
                if (pendingImgs.value.isNotEmpty()) Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    pendingImgs.value.forEach { img ->
                        Box {
                            // Tapping a thumbnail opens it in the image viewer; the x removes that
                            // data URL from the pending list.
                            AsyncImage(img, "待发图片", Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable { viewer.value = img }, contentScale = ContentScale.Crop)
                            Icon(Lc.x, "去掉这张", Modifier.align(Alignment.TopEnd).size(16.dp).clip(CircleShape).background(Color(0x99000000)).clickable { setImageList(pendingImgs, imageList(pendingImgs) - img) }, tint = Color.White)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sets plusOpen through openSheetShuttingIme, passing the view and focus
                    // manager.
                    IconButton(Lc.plus, size = 40.dp, iconSize = 24.dp, contentDescription = "加图片或拆子任务") { openSheetFirst(view, focusManager, scope, plusOpen) }
                    if (editMode.value) {
                        BasicTextField(
                            input.value, { input.value = it },
                            Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(StudioColors.card).padding(horizontal = 14.dp, vertical = 10.dp).focusRequester(editFocus),
                            textStyle = TextStyle(color = StudioColors.ink, fontSize = 16.sp), maxLines = 6, cursorBrush = SolidColor(StudioColors.accent),
                            decorationBox = { inner -> Box { if (input.value.text.isEmpty()) Text("发消息…", color = StudioColors.faint, fontSize = 16.sp); inner() } },
                        )
                    } else {
                        // 按住说话，松手转文字；轻点切到打字
                        Box(
                            Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(22.dp)).background(if (recording) StudioColors.accentSoft else StudioColors.card)
                                .pointerInput(Unit) {
                                    // The lambdas are, in order: a check that the recorder is
                                    // idle, starting a recording, switching to typing, and
                                    // stopping for transcription.
                                    awaitEachGestureHold(
                                        250L, { c.voice.phase.value == VoiceRecorder.Phase.Idle },
                                        { beginRecording(ctx, micPerm, c, scope, barErr, input, editMode) },
                                        { editMode.value = true },
                                        { stopAndTranscribe(c, scope, barErr, input, editMode) },
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (recording) "正在聆听，松手转文字" else if (voicePhase == VoiceRecorder.Phase.Transcribing) "转写中…" else "按住说话，轻点打字",
                                color = if (recording) StudioColors.accentDeep else StudioColors.faint, fontSize = 15.sp,
                            )
                        }
                    }
                    when {
                        // The right button sends when canSend holds; otherwise it toggles between
                        // typing and voice input.
                        canSend -> IconButton(Lc.arrowUp, Modifier.clip(CircleShape).background(StudioColors.ink), size = 38.dp, iconSize = 22.dp, tint = Color.White, contentDescription = "发送") {
                            send(ref, focusManager, input, pendingImgs, sending, phase, entries, barErr, queue, c, scope, acc, accStale, contractCriteria, brainPick, thinking, providers, reworkPending)
                        }
                        editMode.value -> IconButton(Lc.sound, size = 38.dp, contentDescription = "按住说话") { editMode.value = false }
                        else -> IconButton(Lc.squarePen, size = 38.dp, contentDescription = "打字") { editMode.value = true }
                    }
                }
            }
        }
        // Drawn after the column inside the same Box, so the overlays sit above the whole screen.
        SessionOverlays(ref, plusOpen, pdfViewer, textViewer, viewer, cameraLauncher, galleryLauncher)
    }
}
