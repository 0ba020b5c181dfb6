package com.veldetec.baton.data

import com.veldetec.baton.core.staffd.StaffdEvent
import com.veldetec.baton.core.staffd.speechOf
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChatRepository {

    private val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())

    // A prompt is awaiting the backend's reply.
    private val busy = MutableStateFlow(false)
    private var resendStreak = 0

    // Raw text of the reply being streamed.
    private var streamRaw = ""
    private val streaming = MutableStateFlow(false)

    // Label shown while the backend works: the latest note or the tool being called.
    private val thinkLabel = MutableStateFlow<String?>(null)
    private var lastBusyEventAt = 0L
    // Highest applied event seq; events at or below it are skipped.
    private var lastSeq = 0L
    private var streamIdx = -1

    // Receives the spoken text of the streaming reply.
    private var speechHook: ((String) -> Unit)? = null

    companion object {
        /** Groups a session by its timestamp in seconds: 0 = today, 1 = the six days before, 2 = older. */
        fun sessionGroup(sec: Long): Int {
            // Converts seconds to milliseconds to compare against epoch-millisecond day
            // boundaries.
            val ms = sec * 1000
            val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // 518400000 ms is six days (6 × 86 400 000), so weekStart is midnight six days before
            // today. With today starting at T, a timestamp at T − 3 days gives 1, and one at T − 7
            // days gives 2.
            val weekStart = todayStart - 518400000L
            if (ms >= todayStart) return 0
            if (ms >= weekStart) return 1
            return 2
        }
    }

    /** Applies one staffd event to the chat state. */
    internal fun onEvent(ev: StaffdEvent) {
        when {
            ev.kind == "task_delta" -> {
                lastBusyEventAt = System.currentTimeMillis()
                // A delta with reset "true" discards the accumulated text and does not append its
                // own text; any other value appends.
                streamRaw = if (ev.data["reset"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } == "true") "" else streamRaw + ev.text
                // Gate the bubble on the spoken text, not on the raw stream (which may hold tool-call JSON).
                val speech = speechOf(streamRaw)
                if (speech.isEmpty()) {
                    // Tool-call JSON with no speech yet: drop any open bubble…
                    removeStreamBubble()
                    // …and show the tool being called as the think label.
                    if (busy.value) {
                        val tool = Regex("\"tool\"\\s*:\\s*\"([^\"]+)\"")
                            .find(streamRaw)?.groupValues?.get(1)
                        if (!tool.isNullOrBlank()) thinkLabel.value = "正在调用 $tool…"
                    }
                } else {
                    // The bubble is opened only on the first non-empty speech, and streamIdx
                    // records its position for later updates.
                    if (!streaming.value) { msgs.value += ChatMsg("assistant", "", System.currentTimeMillis()); streamIdx = msgs.value.lastIndex; streaming.value = true }
                    val list = msgs.value.toMutableList()
                    // If streamIdx no longer points into the list, the bubble is left untouched,
                    // but the speech hook below still fires.
                    list.getOrNull(streamIdx)?.let { cur -> list[streamIdx] = cur.copy(text = speech); msgs.value = list }
                    speechHook?.invoke(speech)
                }
            }
            // task_delta is matched before this branch, so deltas are never filtered by seq and
            // never advance lastSeq; moving this check above it would drop deltas.
            ev.seq <= lastSeq -> Unit // already applied
            else -> {
                // lastSeq advances before the kind is checked, so an event ignored below, such as
                // a note while idle, still counts as applied.
                lastSeq = ev.seq
                lastBusyEventAt = System.currentTimeMillis()
                when (ev.kind) {
                    "task_note" -> {
                        // This return leaves onEvent entirely; notes only change the label while a
                        // prompt is pending.
                        if (!busy.value) return
                        // An empty note keeps the previous label.
                        thinkLabel.value = ev.text.ifEmpty { thinkLabel.value }
                    }
                    "task_tool" -> {
                        if (busy.value) { if (ev.text.isNotEmpty()) thinkLabel.value = ev.text }
                        endStreamSegment()
                    }
                    "task_habit_ask" -> {
                        // One habit card per kind and summary.
                        val askKind = ev.data["kind"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }.orEmpty()
                        val askParams = ev.data["params"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        if (askKind.isNotEmpty()) {
                            // Duplicates are matched on both kind and the summary text, so the
                            // same kind with a new summary adds a second card.
                            val dup = msgs.value.any { it.habit?.kind == askKind && it.habit?.summary == ev.text }
                            if (!dup) {
                                msgs.value += ChatMsg("assistant", ev.text,
                                    if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), false,
                                    habit = HabitCard(askKind, ev.text,
                                        instruction = askParams?.pf("instruction").orEmpty(),
                                        scopeProject = askParams?.pf("scope_project").orEmpty()))
                                persist()
                            }
                        }
                        return
                    }
                    "monitor_request" -> {
                        // Confirmation card for a monitor task; one card per monitor_id, replays are skipped.
                        val monitorId = ev.data["monitor_id"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: ""
                        // An event with no monitor_id is dropped.
                        if (monitorId.isEmpty() || msgs.value.any { it.monitor?.id == monitorId }) return
                        val chArr = ev.data["channels"]?.let { runCatching { it.jsonArray }.getOrNull() } ?: emptyList()
                        val fchs = chArr.map { el ->
                            MonitorChannel(el.pf("id").orEmpty(), el.pf("label").orEmpty(),
                                runCatching { el.jsonObject["ok"]?.jsonPrimitive?.content == "true" }.getOrDefault(false),
                                el.pf("tail"), el.pf("hint"))
                        }
                        msgs.value += ChatMsg("assistant", "备好一个监控任务「${ev.s("name")}」，等你确认上线。",
                            if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), monitor = MonitorCard(
                                id = monitorId, name = ev.s("name"),
                                scopeLabels = ev.sl("scope_labels"), kindsLabels = ev.sl("kinds_labels"),
                                freqMins = ev.s("notice_mins").toIntOrNull() ?: 30,
                                channels = fchs, state = "pending_confirm",
                            ))
                        persist()
                    }
                    "monitor_event" -> {
                        // A monitor hit, keyed by its fingerprint; without one, by task id and seq.
                        val payload = ev.data["data"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: return
                        // The fallback inserts the task_id element as text, so a missing task_id
                        // reads "null" and this key is never empty.
                        val fp = payload.pf("fingerprint").ifEmpty { "${ev.data["task_id"]}:${ev.seq}" }
                        if (fp.isEmpty()) return
                        val all = msgs.value
                        if (all.any { it.hit?.fp == fp }) return   // already shown
                        val phrase = payload.pf("title")
                        msgs.value = all + ChatMsg("assistant",
                            if (phrase.isNotEmpty()) "监控命中：$phrase" else "监控命中。",
                            if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), false,
                            hit = MonitorHit(
                                fp, ev.data["task_name"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: "",
                                ev.data["kind_label"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: "监控命中",
                                payload.pf("exchange_label"),
                                phrase, payload.pf("url"), payload.pf("published"),
                                payload.pf("snippet"),
                                payload.pf("source_name")))
                        persist()
                    }
                    "exec_request" -> {
                        // A pending outbound-email card; one per exec_id, replays are skipped.
                        val execId = ev.data["exec_id"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: ""
                        if (execId.isEmpty() || msgs.value.any { it.exec?.id == execId }) return
                        msgs.value += ChatMsg("assistant", "写好一封邮件，等你确认。",
                            if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), false,
                            exec = ExecCard(execId, ev.s("to"), ev.s("subject"), ev.s("body"), "pending"))
                        persist()
                    }
                    "task_message" -> {
                        // A final message ends the turn and releases queued follow-ups;
                        // a progress message only closes the current stream segment.
                        val progress = (ev.data["progress"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }) == "true"
                        if (!progress) {
                            // A final message clears busy and the resend streak and fires queued
                            // follow-ups before the stream is closed with the final text.
                            stopThinkTimer(); busy.value = false; resendStreak = 0; flushFollowups()
                        }
                        if (progress) {
                            endStreamSegment()
                            if (ev.text.isNotEmpty()) msgs.value += ChatMsg("assistant", ev.text, System.currentTimeMillis())
                        } else finishStream(ev.text)
                        persist()
                    }
                    "task_failed" -> {
                        stopThinkTimer(); busy.value = false
                        flushFollowups()  // a queued follow-up fires after an error too
                        dropStream()
                        // Marked as an error; an empty failure text gets a generic message.
                        msgs.value += ChatMsg("assistant", ev.text.ifEmpty { "引擎执行出错" }, System.currentTimeMillis(), true)
                        persist()
                    }
                    "task_request" -> {
                        // A task card per session; replays are skipped.
                        val sid = ev.data["session_id"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: ""
                        if (sid.isEmpty() || msgs.value.any { it.task?.sessionId == sid }) return
                        msgs.value += ChatMsg("assistant", "已转入任务「${ev.s("title")}」，云端开跑。",
                            if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), false,
                            task = TaskCard(sid, ev.s("project_id"), ev.s("project_name"), ev.s("title")))
                        persist()
                    }
                    "task_user", "chat_user" -> {
                        // A user turn: promote the matching pending bubble or append it.
                        val images = runCatching { ev.data["images"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList() }.getOrDefault(emptyList())
                        // Stale pending bubbles are swept before reconciling, so the new turn is
                        // matched against the swept list.
                        sweepStalePending()
                        reconcileUserTurn(ev.text, ev.ts, images)
                    }
                }
            }
        }
    }
}
