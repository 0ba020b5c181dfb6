package com.veldetec.baton.data

import com.veldetec.baton.core.staffd.StaffdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatRepository(private val scope: CoroutineScope) {

    private var streamJob: Job? = null; private var watchdogJob: Job? = null

    private fun launchSend(t: String, img: String) {
        scope.launch {
            sendMutex.withLock {
                if (sid.isEmpty()) {
                    // No session yet: build one first, then send once its id is known.
                    buildContext { s -> scope.launch { sendAfterContext(t, s, img) } }
                } else { openStream(); try { staffd.sendChat(sid, t, img.ifEmpty { null }, thinking.value) } catch (e: Exception) { sendFailed(t, e) } }
            }
        }
    }

    private fun resendAfterStall(t: String) {
        val list = msgs.value.toMutableList()
        // Reuse the last matching user bubble, or append a fresh one.
        val i = list.indexOfLast { it.role == "user" && it.text == t && (it.bad || it.pending) }
        if (i >= 0) list[i] = list[i].copy(bad = false, pending = true)
        else list.add(ChatMsg(role = "user", text = t, time = System.currentTimeMillis(), pending = true))
        msgs.value = list; persist()
        armFor(t)
        thinkLabel.value = "小元正在想…"; startThinkTimer()
        launchSend(t, "")
    }

    fun sendFailed(t: String, e: Exception) {
        val list = msgs.value.toMutableList()
        // If no pending bubble matches, the list is left alone, but the timer still stops and the
        // error is still shown.
        val i = list.indexOfLast { it.role == "user" && it.pending && it.text == t }
        if (i >= 0) { list[i] = list[i].copy(bad = true, pending = false); msgs.value = list }
        stopThinkTimer(); busy.value = false; err.value = e.message ?: "没发出去"; persist()
    }

    fun dropCurrent() {
        streamJob?.cancel(); streamJob = null; watchdogJob?.cancel(); watchdogJob = null
        followups.clear()
        stopThinkTimer()
        dropStream(); setSid(""); lastSeq = 0; busy.value = false; err.value = ""
        msgs.value = emptyList(); pendingImg.value = ""; showSessions.value = false; persist()
    }

    fun answerHabit(kind: String, summary: String, ok: Boolean) {
        val list = msgs.value
        val i = list.indexOfFirst { it.habit?.kind == kind && it.habit?.summary == summary && it.habit?.status == "pending" }
        if (i < 0) return
        val m = list[i]; val h = m.habit ?: return
        val out = msgs.value.toMutableList()
        out[i] = m.copy(habit = h.copy(status = if (ok) "confirmed" else "declined"))
        msgs.value = out; persist()
        send(if (ok) "确认" else "取消")
    }

    fun latestPendingCard(): PendingCard? {
        // Scans newest first. Within one message, an exec card wins over a monitor card.
        for (m in msgs.value.asReversed()) {
            m.exec?.let { if (it.status == "pending") return PendingCard(it.id, false) }
            m.monitor?.let { if (it.status == "pending_confirm") return PendingCard(it.id, true) }
        }
        return null
    }

    fun confirmExec(cardId: String) {
        val i = msgs.value.indexOfFirst { it.exec?.id == cardId }
        if (i < 0) return
        val m = msgs.value[i]; val cs = m.exec ?: return
        // Only pending cards proceed, so repeated taps on a settled card do nothing.
        if (cs.status != "pending") return
        scope.launch { confirmExecCard(m, cs, cardId, i) }
    }

    fun cancelExec(cardId: String) {
        val i = msgs.value.indexOfFirst { it.exec?.id == cardId }
        if (i < 0) return
        val m = msgs.value[i]; val cs = m.exec ?: return
        if (cs.status != "pending") return
        scope.launch { cancelExecCard(m, cs, cardId, i) }
    }

    private suspend fun confirmMonitorCard(m: ChatMsg, ms: MonitorCard, cardId: String, idx: Int) {
        // A Conflict from the server is ignored, so the card still becomes active and the
        // confirmation is sent. Any other error leaves the card pending_confirm.
        try {
            staffd.managedMonitorConfirm(ms.reg.id)
        } catch (e: NetErr.Conflict) {}
        catch (e: Exception) { err.value = e.message ?: "定时闹钟没建上"; return }
        updMonitor(m, ms.copy(status = "active"), idx)
        send("__monitor_confirmed__:$cardId")
    }

    private suspend fun cancelMonitorCard(m: ChatMsg, ms: MonitorCard, cardId: String, idx: Int) {
        try {
            staffd.managedMonitorDelete(ms.reg.id)
        } catch (e: Exception) { err.value = e.message ?: "没取消成"; return }
        updMonitor(m, ms.copy(status = "cancelled"), idx)
        send("__monitor_cancelled__:$cardId")
    }

    fun confirmMonitor(cardId: String) {
        val i = msgs.value.indexOfFirst { it.monitor?.id == cardId }; if (i < 0) return
        val m = msgs.value[i]; val ms = m.monitor ?: return
        if (ms.status != "pending_confirm") return
        scope.launch { confirmMonitorCard(m, ms, cardId, i) }
    }

    fun cancelMonitor(cardId: String) {
        val i = msgs.value.indexOfFirst { it.monitor?.id == cardId }; if (i < 0) return
        val m = msgs.value[i]; val ms = m.monitor ?: return
        if (ms.status != "pending_confirm") return
        scope.launch { cancelMonitorCard(m, ms, cardId, i) }
    }

    fun ask(text: String) {
        showSessions.value = false
        // A send is already running while busy is set or the mutex is held, so the text goes into
        // the input box instead of starting a second send.
        if (hasStaffd && !busy.value && !sendMutex.isLocked) send(text)
        else input.value = text
    }

    fun openSessions() {
        // A null sessionList means still loading.
        showSessions.value = true; sessionErr.value = ""; sessionList.value = null
        scope.launch {
            try {
                // Only the first 100 sessions are kept. A null id throws here and lands in the
                // catch, which shows the fallback text when the message is null.
                sessionList.value = staffd.listChatSessions().take(100).map {
                    SessionMeta(it.id!!, it.goal ?: "", it.state ?: "", (it.updated_at ?: 0L), (it.created_at ?: 0L))
                }
            } catch (e: Exception) { sessionErr.value = e.message ?: "会话记录拉不出来" }
        }
    }

}
