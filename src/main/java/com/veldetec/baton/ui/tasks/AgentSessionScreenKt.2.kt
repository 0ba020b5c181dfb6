package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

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
    if (text.isEmpty() && imgs.isEmpty()) return
    // 无 sid 即未开任务：本句开任务，契约的每条非空行经 criteria 一并提交
    val draft = ref.sid.isEmpty()
    sending.setSending(true)
    barErr.setBarErr("")
    input.setInputValue(TextFieldValue(""))
    manager.clearFocus()
    pendingImgs.setPendingImgs(emptyList())
    // 已有契约则标记为待刷新
    if (acc.accOf() != null) accStale.setAccStale(true)
    val echo = UserEntry(text, imgs, pending = true)
    entries.setEntries(entries.entriesOf() + echo)
    scope.launch {
        var sid = ""
        try {
            if (draft) {
                val crit = contractCriteria.contractCriteriaOf().trim()
                // For example, criteria "a\n\n  b " becomes ["a","b"]. Blank criteria send null
                // instead of an empty array.
                val criteriaObj = if (crit.isNotEmpty()) buildJsonObject { put("criteria", JsonArray(crit.lines().filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) })) } else null
                sid = container.stafd.createAgentSession(ref.projectId, text, buildBrain(brainPick, taskThinking, brainSvcs, container, ref), imgs.takeIf { it.isNotEmpty() }, criteriaObj)
                // 会话开成后保存契约并同步到内存
                container.taskAcc.save(sid, TaskAcc(crit, System.currentTimeMillis()))
                acc.setAcc(container.taskAcc.load(sid))
                Shell.agentSession.value = ref.copy(sid = sid)
            } else {
                container.stafd.sendAgent(ref.sid, text, imgs.takeIf { it.isNotEmpty() })
                if (reworkPending.reworkPendingOf()) {
                    // 以本句为反馈触发重做
                    scope.launch {
                        try {
                            container.stafd.reworkWorkorder(ref.sid, text).getOrThrow()
                        } catch (e: Exception) {
                            barErr.setBarErr(e.message ?: "重做失败")
                        }
                    }
                    reworkPending.setReworkPending(false)
                }
            }
            // A successful send counts as the answer to every open ask.
            entries.setEntries(entries.entriesOf().map {
                if (it is AskEntry) it.answered = true
                it
            })
        } catch (e: Exception) {
            accStale.setAccStale(false)
            // 开会话失败：撤回回显，草稿放回输入框
            if (draft && sid.isEmpty()) {
                entries.setEntries(entries.entriesOf().filter { it !== echo })
                if (input.inputOf().text.isBlank()) input.setInputEnd(text)
                if (pendingImgs.pendingImgsOf().isEmpty() && imgs.isNotEmpty()) pendingImgs.setPendingImgs(imgs)
                return@launch
            }
            // Only an echo still marked pending is flagged bad and reports the error; otherwise
            // the bar is cleared.
            if (echo.pending) {
                echo.pending = false
                echo.bad = true
                barErr.setBarErr(e.message ?: "发送失败")
            }
            else barErr.setBarErr("")
        } finally {
            // Runs on every path, including the early return@launch, so sending never stays stuck
            // true.
            sending.setSending(false)
        }
    }
}

private fun send(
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
    val text = input.inputOf().text.trim()
    val imgs = pendingImgs.pendingImgsOf()
    if (text.isEmpty() && imgs.isEmpty()) return
    // A send still in flight rejects new input, which stays in the box.
    if (sending.isSending()) return
    // 未开始 / 非执行中 / 等回答 时不入队，直接发
    if (ref.sid.isEmpty() || status.statusOf() != "executing" || entries.pendingAsk()) {
        deliver(ref, manager, scope, sending, barErr, input, pendingImgs, acc, accStale, entries, container, contractCriteria, brainPick, taskThinking, brainSvcs, reworkPending, text, imgs)
        return
    }
    // 执行中：追加到队尾
    barErr.setBarErr("")
    input.setInputValue(TextFieldValue(""))
    manager.clearFocus()
    pendingImgs.setPendingImgs(emptyList())
    setQueue(ref, container, queue, queue.queueOf() + QueuedMsg(text, imgs))
}

/** 撤回排队的消息，回填到输入框。 */
private fun unqueue(queue: MutableState<List<QueuedMsg>>, ref: AgentSessionRef, container: AppContainer, input: MutableState<TextFieldValue>, pendingImgs: MutableState<List<String>>, index: Int) {
    // index must be within the queue, or this throws.
    val msg = queue.queueOf()[index]
    setQueue(ref, container, queue, queue.queueOf().filterIndexed { i, _ -> i != index })
    input.setInputEnd(if (input.inputOf().text.isBlank()) msg.text else input.inputOf().text.trim() + "\n" + msg.text)
    // Merged images are de-duplicated and capped at 4.
    pendingImgs.setPendingImgs((pendingImgs.pendingImgsOf() + msg.imgs).distinct().take(4))
}
