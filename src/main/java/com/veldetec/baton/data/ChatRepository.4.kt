package com.veldetec.baton.data

import com.veldetec.baton.core.staffd.InboxTag
import com.veldetec.baton.core.staffd.StaffdClient
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class ChatRepository(
  private val staffd: StaffdClient,
  private val scope: CoroutineScope,
  private val hasStaffd: Boolean,
  initialInbox: InboxTag,
) {
  companion object {
    /** 会话分组: 0 = 今天, 1 = 往前六天内, 2 = 更早。 */
    fun sessionGroup(sec: Long): Int {
      // sec is in epoch seconds. With today's local midnight at 0 ms, a time of 518400000 ms
      // before it still gives 1, and one millisecond earlier gives 2.
      val ms = sec * 1000
      val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
      // 6 天的毫秒数
      val weekStart = today - 518400000L
      if (ms >= today) return 0
      if (ms >= weekStart) return 1
      return 2
    }
  }

  val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
  val busy = MutableStateFlow(false)
  val thinkSecs = MutableStateFlow(0)
  val thinkLabel = MutableStateFlow("")
  val err = MutableStateFlow("")
  val streaming = MutableStateFlow(false)
  val input = MutableStateFlow("")
  val pendingImg = MutableStateFlow("")
  private var sid: String = ""
  private var streamIdx: Int = -1
  private var streamRaw: String = ""
  private var lastSentText: String = ""
  private val sendMutex = Mutex()
  val inboxTag = MutableStateFlow(initialInbox)

  /** 思考秒表: 从 0 起每秒累加。 */
  private var thinkJob: Job? = null
  private fun startThinkTimer() {
    // Cancel any running ticker first so only one job increments thinkSecs.
    stopThinkTimer()
    thinkSecs.value = 0
    thinkJob =
      scope.launch {
        // 每 45 秒重新打开一次事件流, 以补回进行中的进度。
        if (!isActive) return@launch
        // Wait one second before the first tick so thinkSecs counts whole elapsed seconds.
        delay(1000)
        while (true) {
          thinkSecs.value += 1
          // Reopens the stream at 45, 90, 135… seconds, and only once a session id exists.
          if (thinkSecs.value % 45 == 0 && sid.isNotEmpty()) openStream()
          if (!isActive) break
          delay(1000)
        }
      }
  }

  private fun stopThinkTimer() {
    thinkJob?.cancel()
    thinkJob = null
  }

  /** 移除流式气泡并结束流式状态。 */
  private fun removeStreamBubble() {
    if (streamIdx >= 0) {
      msgs.value =
        msgs.value.toMutableList().also {
          // streamIdx may point past a list that has since shrunk, so only remove when it is still
          // in range.
          if (streamIdx < it.size) {
            it.removeAt(streamIdx)
          }
        }
      streamIdx = -1
    }
    streaming.value = false
  }

  /** 一段结束: 清空流缓冲并移除流式气泡。 */
  private fun endStreamSegment() {
    streamRaw = ""
    removeStreamBubble()
  }

  private fun finishStream(text: String) {
    streamRaw = ""
    if (streamIdx >= 0) {
      msgs.value =
        msgs.value.toMutableList().also {
          // If the bubble index is stale, the final text is appended as a new assistant message.
          val cur = it.getOrNull(streamIdx)
          if (cur != null) {
            it[streamIdx] = cur.copy(text = text)
          } else {
            it.add(ChatMsg("assistant", text, System.currentTimeMillis()))
          }
        }
    } else {
      msgs.value =
        msgs.value +
        ChatMsg("assistant", text, System.currentTimeMillis())
    }
    streamIdx = -1
    streaming.value = false
  }

  /** 丢弃流式状态, 保留已有气泡。 */
  private fun dropStream() {
    streamRaw = ""
    streamIdx = -1
    streaming.value = false
  }

  /** 打断当前会话的回答, 8 秒超时, 失败静默。 */
  fun stopChat() {
    // Copy the session id first so the launched request targets the session current at call time,
    // even if sid changes before it runs.
    val s = sid
    if (s.isEmpty()) return
    scope.launch {
      runCatching {
        withTimeout(8000) { staffd.stopChat(s) }
      }
    }
  }

  fun setInbox(tag: InboxTag) {
    inboxTag.value = tag
    if (sid.isNotEmpty()) scope.launch { runCatching { staffd.patchInbox(sid, tag) } }
  }

  /** 置忙, 记下本条文本并启动看门狗。 */
  private fun armFor(t: String) {
    busy.value = true
    lastSentText = t
    armWatchdog()
  }

  fun send(preset: String? = null): Boolean {
    val t = (preset ?: input.value).trim()
    val img = if (preset != null) "" else pendingImg.value
    // False with no error text when there is nothing to send or no staffd. Only the busy case sets
    // err.
    if ((t.isEmpty() && img.isEmpty()) || !hasStaffd) return false
    // 正在回答或仍在发送时拒绝再发。
    if (busy.value || sendMutex.isLocked) {
      err.value = "等小元说完再发"
      return false
    }
    err.value = ""
    input.value = ""
    pendingImg.value = ""
    msgs.value =
      msgs.value +
      ChatMsg(
        "user",
        t,
        System.currentTimeMillis(),
        img =
          if (img.isEmpty()) {
            null
          } else {
            img
          },
        pending = true,
      )
    persist()
    armFor(t)
    thinkLabel.value = "小元正在想…"
    startThinkTimer()
    launchSend(t, img)
    return true
  }

}
