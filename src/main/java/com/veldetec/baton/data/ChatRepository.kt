/*
 * Holds one signed-in user's chat as state flows: the message list, plus busy, streaming and
 * thinking flags that the UI observes. A send appends a pending user bubble, sets busy, starts a
 * think timer and a stall watchdog, then dispatches through staffd under a mutex; with no session
 * yet, it first builds context and hands off to LaunchSendAction. Replies come back as
 * StaffdEvents through onEvent, which grows a streaming bubble from deltas and adds card messages
 * for exec, monitor, task and habit events. A final or failed message clears busy and releases one
 * queued follow-up. Changes are snapshotted to the KvStore under a per-user key and restored once
 * cloud sign-in settles.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.fmt.TurnKey
import com.veldetec.baton.core.net.NetErr
import com.veldetec.baton.core.staffd.StaffdEvent
import com.veldetec.baton.core.staffd.speechOf
import com.veldetec.baton.core.staffd.InboxTag
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.store.KvStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.Serializable

/**
 * scope runs every background job here: stream, watchdog, think timer, context build and network
 * calls. cloud, staffd, sid and streamGen are internal so other code in the module can reach them.
 */
class ChatRepository(
    internal val cloud: CloudClient,
    internal val staffd: StaffdClient,
    private val kv: KvStore,
    private val boost: SearchBoost,
    private val scope: CoroutineScope,
) {
    companion object {
        /**
         * 300,000 ms is five minutes. Within that window a built context string is reused instead
         * of being rebuilt.
         */
        private const val CTX_CACHE_TTL = 300_000L
        /**
         * Only the newest four messages of the persisted window keep their image data.
         */
        private const val PERSIST_IMG_KEEP = 4

        /** 0 = today, 1 = within the previous 6 days, 2 = older. */
        fun sessionGroup(sec: Long): Int {
            // The input is epoch seconds, converted to milliseconds to compare with the
            // epoch-millisecond day boundaries below.
            val ms = sec * 1000
            // This is midnight of the current day in the device's default time zone.
            val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The boundary is six days before today's midnight, so group 1 spans the six previous
            // calendar days. For example, if today is Wednesday, it reaches back to Thursday 00:00
            // of the prior week.
            val weekStart = todayStart - 6 * 86_400_000L
            return when {
                ms >= todayStart -> 0
                ms >= weekStart -> 1
                else -> 2
            }
        }
    }

    /**
     * Records when ctxCache was last filled, in milliseconds. At 0 the TTL check always fails,
     * forcing a rebuild.
     */
    private var ctxCacheAt = 0L
    /**
     * Only one context build runs at a time; starting a new build cancels this job.
     */
    private var ctxCacheJob: Job? = null
    /**
     * Holds the highest seq of a non-delta event already applied. Events at or below it are
     * skipped as replays. It is reset to 0 for a new session and saved in the snapshot.
     */
    private var lastSeq = 0L
    /**
     * Incremented on each openStream and on halt, and handed to each stream loop as its
     * generation.
     */
    internal var streamGen = 0
    private var streamJob: Job? = null
    private var thinkJob: Job? = null

    /**
     * Read once at construction. When false, send and openStream do nothing.
     */
    val hasStaffd: Boolean = Conf.staffdConfigured()

    // History
    val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
    /**
     * Set by send, resendAfterStall and a resumed session. Cleared by a final task_message,
     * task_failed, sendFailed, the watchdog, switchSession and halt.
     */
    val busy = MutableStateFlow(false)
    /**
     * Counts whole seconds since the think timer started; restarting the timer resets it to 0.
     */
    val thinkSecs = MutableStateFlow(0)
    /**
     * Reset on every send. It is then overwritten by task_note and task_tool text, or by a tool
     * name found in delta JSON.
     */
    val thinkLabel = MutableStateFlow("小元正在想…")
    /** Error text for the chat (empty = none). */
    val err = MutableStateFlow("")

    // Stream
    val streaming = MutableStateFlow(false)
    /**
     * The compose box text, which a send without a preset reads.
     */
    val input = MutableStateFlow("")
    /**
     * Passed as the last argument of sendChat on each dispatch.
     */
    val thinking = MutableStateFlow(false)
    // Pending image for the next send (empty = none).
    val pendingImg = MutableStateFlow("")

    // Sessions
    val showSessions = MutableStateFlow(false)
    /**
     * null means not loaded yet; openSessions resets it to null before fetching.
     */
    val sessionList = MutableStateFlow<List<SessionMeta>?>(null)
    val sessionErr = MutableStateFlow("")
    val loadingSession = MutableStateFlow(false)
    val inSessionFlow = MutableStateFlow(false)

    // Empty = no session yet; setting it keeps inSessionFlow in sync.
    internal var sid: String = ""
        set(v) {
            // The setter mirrors emptiness into inSessionFlow so observers see session changes
            // without polling.
            field = v
            inSessionFlow.value = v.isNotEmpty()
        }

    val inSession: Boolean get() = sid.isNotEmpty()
    val currentSid: String get() = sid

    /**
     * Holds the index in msgs of the live streaming bubble, or -1 when there is none.
     */
    private var streamIdx = -1
    /**
     * Accumulates delta text for the current segment. It may include tool-call JSON, which
     * speechOf strips.
     */
    private var streamRaw = ""

    /**
     * Receives the full current speech text on every delta that has any speech.
     */
    var speechHook: ((String) -> Unit)? = null

    /** Same user text still pending, or sent within the last 3 minutes? */
    fun isRecentDuplicate(text: String): Boolean {
        // 180,000 ms is three minutes.
        val since = System.currentTimeMillis() - 180_000
        // Failed (bad) turns never count, so a failed message can be sent again right away. A
        // pending turn counts no matter how old it is.
        return msgs.value.any { it.role == "user" && !it.bad && (it.pending ||
            it.ts >= since) && TurnKey.same(it.text, text) }
    }

    // Texts queued while busy; flushFollowups sends them once idle.
    private val followups = mutableListOf<String>()
    /** Queue trimmed text. Empty/duplicate → false. */
    fun queueFollowup(text: String): Boolean {
        // For example, "  hi " is queued as "hi".
        val t = text.trim(); if (t.isEmpty()) return false
        // Duplicates are detected by exact match after trimming only.
        if (followups.contains(t)) return false
        followups.add(t); return true
    }

    private fun flushFollowups() {
        // The text is removed before send is called. Because send sets busy synchronously, the
        // loop normally sends one queued text per call; the rest wait for the next final or failed
        // event.
        while (followups.isNotEmpty() && !busy.value && !sendMutex.isLocked) {
            send(followups.removeAt(0))
        }
    }

    // Short one-shot hint lines for the UI.
    val hints = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * ignoreUnknownKeys lets snapshots that carry extra fields still decode. encodeDefaults writes
     * default-valued fields too.
     */
    private val pjson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * null means no usable context. contextNow waits for this to become non-null.
     */
    private val ctxCache = MutableStateFlow<String?>(null)
    /**
     * Held while a dispatch runs. send, flushFollowups and ask treat a locked mutex the same as
     * busy.
     */
    private val sendMutex = Mutex()
    val inboxTag = MutableStateFlow<InboxTag?>(null)

    // ── send/stream stall watchdog + one-shot retry ──
    // While busy, if lastBusyEventAt isn't refreshed for 90s → clean up and re-dispatch once.
    // A second stall in a row gives up with an error (never auto-resend twice).
    private var watchdogJob: Job? = null
    /**
     * Refreshed when the watchdog is armed, on every task_delta, and on every event with a new
     * seq.
     */
    private var lastBusyEventAt = 0L
    /**
     * Taken and cleared by the watchdog when it fires.
     */
    private var lastSentText = ""   // text resent after a stall; cleared once the watchdog takes it
    /**
     * Reset to 0 by a final task_message or a give-up.
     */
    private var resendStreak = 0     // consecutive auto-resends: a second stall in a row stops

    /**
     * Any previous watchdog is cancelled first. Polling every 5 s means a stall is caught roughly
     * 90 to 95 s after the last event.
     */
    private fun armWatchdog() {
        lastBusyEventAt = System.currentTimeMillis()
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            // The loop ends by itself once busy goes false, so no explicit cancel is needed after
            // a normal turn.
            while (isActive && busy.value) {
                delay(5_000)
                if (!busy.value) return@launch
                if (System.currentTimeMillis() - lastBusyEventAt < 90_000) continue
                // Stall confirmed: cleanup first (think timer, dead stream, busy flag)
                val t = lastSentText; lastSentText = ""
                stopThinkTimer(); dropStream(); busy.value = false
                // Traced case: the first stall runs with streak 0, so it resends and the streak
                // becomes 1. A second stall before any final message finds streak ≥ 1, gives up
                // and resets the streak to 0.
                if (t.isBlank() || resendStreak >= 1) { resendStreak = 0
                    err.value = "这件卡住了，没跑成"; hints.emit("这件卡住了，没跑成。等一下再试，或者重说一句") }
                else { resendStreak++
                    err.value = "卡住了，重派一次"; hints.emit("这件卡住了，我重新派一次"); resendAfterStall(t) }
                // After one cleanup or resend the loop exits; a resend arms a fresh watchdog
                // through armFor.
                return@launch
            }
        }
    }

    // Sweep user turns stuck pending for more than 15 minutes → demote to normal.
    // Disk write only on change.
    private fun sweepStalePending() {
        // The cutoff is fifteen minutes before now, in milliseconds.
        val cutoff = System.currentTimeMillis() - 15 * 60_000L
        val current = msgs.value
        // The early return skips both the list rebuild and the disk write when nothing is stale.
        if (current.none { it.role == "user" && it.pending && it.ts < cutoff }) return
        msgs.value = current.map {
            if (it.role == "user" && it.pending && it.ts < cutoff) it.copy(pending = false) else it
        }
        persist()
    }

    /**
     * ts is event time in seconds; 0 or below falls back to the current time. Only the first image
     * in imgs is ever used.
     */
    private fun reconcileUserTurn(text: String, ts: Long, imgs: List<String>) {
        val m = msgs.value.toMutableList()
        // Matches the newest pending user turn with the same text. Its existing image wins over
        // the incoming one, and it is no longer pending.
        val idx = m.indexOfLast { it.role == "user" && it.pending && TurnKey.same(it.text, text) }
        // With no matching pending turn, the event's text is appended as a new, non-pending user
        // message.
        if (idx >= 0) { val p = m[idx]; m[idx] = p.copy(image = p.image ?: imgs.firstOrNull(), pending = false) }
        else m.add(ChatMsg("user", text, if (ts > 0) ts * 1000 else System.currentTimeMillis(),
            false, imgs.firstOrNull()))
        msgs.value = m
        persist()
    }

    // Restore once sign-in has settled: the store key is per user.
    init { scope.launch { cloud.ready.first { it }; restore() } }

    // ── local persistence ──

    private fun storeKey(): String = "baton.chat.v1." + cloud.currentUserId()

    /** Last 200 messages; only the newest PERSIST_IMG_KEEP keep their image (none when stripImages),
     *  older image turns are kept as text. */
    private fun snapshot(stripImages: Boolean): String {
        // Only the last 200 messages are written; older ones are lost at the next restore.
        val recent = msgs.value.takeLast(200)
        // keepFrom goes negative when there are fewer than four messages, so every image survives.
        // With 200 messages keepFrom is 196, so indices 196 to 199 keep their images.
        val keepFrom = recent.size - PERSIST_IMG_KEEP
        val items = recent.mapIndexed { i, m ->
            if (m.image != null && (i < keepFrom || stripImages))
                // A stripped image turn also loses its exec, monitor, hit, task and habit fields.
                // Empty text is replaced by a placeholder line.
                PersistImg(m.role, m.text.ifEmpty { "（发过一张图片）" }, m.ts, m.bad, null, pending = m.pending)
            else PersistImg(m.role, m.text, m.ts, m.bad, m.image, m.exec, m.monitor, m.hit, m.task, m.habit, m.pending)
        }
        // sid and lastSeq are saved alongside the messages so restore can reattach to the session
        // without replaying old events.
        return pjson.encodeToString(PersistSnap.serializer(), PersistSnap(sid, lastSeq, items))
    }

    /**
     * Runs synchronously on the caller's thread each time state changes.
     */
    internal fun persist() {
        try {
            kv.putString(storeKey(), snapshot(false))
        } catch (e: Exception) {
            // Retry without images if the full snapshot can't be stored.
            try {
                // This retry drops every image. If it also fails, nothing is saved and the error
                // is swallowed.
                kv.putString(storeKey(), snapshot(true))
            } catch (e1: Exception) {
            }
        }
    }

    // 从存储恢复会话与消息；读到会话则接回流
    fun restore() {
        try {
            val string = kv.getString(storeKey())
            // No snapshot for this user means a fresh, empty chat.
            if (string == null) {
                sid = ""
                lastSeq = 0L
                msgs.value = emptyList()
                return
            }
            // Any decode error jumps to the catch below.
            val snap = pjson.decodeFromString(PersistSnap.serializer(), string)
            sid = snap.sid
            lastSeq = snap.lastSeq
            msgs.value = snap.msgs.map {
                ChatMsg(it.role, it.text, it.ts, it.bad, it.image, it.exec, it.monitor, it.hit, it.task, it.habit, it.pending)
            }
        } catch (e: Exception) {
            // On a corrupt snapshot, sid and msgs are cleared but lastSeq keeps whatever value it
            // already had.
            sid = ""
            msgs.value = emptyList()
        }
        // The stream is reopened only when a session id came back from storage.
        if (sid.isNotEmpty() && hasStaffd) openStream()
    }

    // 后台预取上下文（不阻塞）
    fun prewarmContext() {
        // Returns early while a non-null cache is younger than the TTL.
        if (ctxCache.value != null && System.currentTimeMillis() - ctxCacheAt < CTX_CACHE_TTL) return
        // The no-op callback works because the build stores its result in ctxCache.
        buildContext { } // 结果落 ctxCache
    }

    // 取上下文：有缓存即时用；无则现拼，但最多等 4s。超时用空。
    suspend fun contextNow(): String {
        // With a stale but non-null cache, the old value is returned at once while a rebuild runs
        // in the background.
        prewarmContext()
        // Waits up to 4000 ms. A failed build sets ctxCache to null, so the wait runs to the
        // timeout and "" is returned.
        val r = kotlinx.coroutines.withTimeoutOrNull(4000) {
            ctxCache.first { it != null }
        }
        return r ?: ""
    }

    // 最近 n 轮有效对话（仅 user/assistant、非失败、非空白），每条截 300 字
    fun recentTurns(n: Int): List<Pair<String, String>> =
        msgs.value
            .filter { (it.role == "user" || it.role == "assistant") && !it.bad && it.text.isNotBlank() }
            .takeLast(n * 2)
            .map { it.role to it.text.take(300) }

    /** 接管刚建的会话（sid 换新、seq 归零），接着原会话追加（展示不清空，插个分隔）。 */
    fun adoptSid(newSid: String) {
        // Ignores an empty id and re-adopting the current one, so a repeated call does not add
        // dividers.
        if (newSid.isEmpty()) return
        if (sid == newSid) return
        sid = newSid
        // The new session's seq numbering starts over, so events from seq 1 upward apply.
        lastSeq = 0L
        if (msgs.value.isNotEmpty()) {
            // The divider is added only when earlier messages exist to separate from.
            msgs.value = msgs.value + ChatMsg("divider", "续接自上一场", System.currentTimeMillis())
        }
        persist()
        // Opened after persist so the saved snapshot already carries the new sid.
        openStream()
    }

    private fun buildContext(onReady: (String) -> Unit) {
        // A fresh cache answers the callback synchronously without launching a job.
        if (ctxCache.value != null && System.currentTimeMillis() - ctxCacheAt < CTX_CACHE_TTL) {
            onReady(ctxCache.value!!); return
        }
        // A build already in flight is cancelled, so its callback never runs.
        ctxCacheJob?.cancel()
        ctxCacheJob = scope.launch {
            try {
                // If the subscriptions or archives fetch fails, coroutineScope cancels the others
                // and the error lands in the catch below.
                val (subs, latest, watches) = kotlinx.coroutines.coroutineScope { loadContextParts(this) }
                // The digest is the first element of the latest pair and may be null when there is
                // no brief.
                val digest = latest?.first
                val parts = mutableListOf<String>()
                if (subs.isNotEmpty()) {
                    val act = subs.filter { it.status == "active" }
                    parts += "老板的订阅源：" + act.joinToString("、") {
                        // Stock subscriptions show their feed_url in parentheses; other types show
                        // only the name.
                        if (it.type == "stock") "${it.name}(${it.feed_url})" else it.name
                    }
                }
                val watching = watches.filter { it.status == "watching" }
                if (watching.isNotEmpty()) {
                    parts += "老板让你追踪的事件：" + watching.joinToString("；") {
                        "「${it.topic}」${it.gist}（已记 ${it.hit_count} 条进展）"
                    }
                }
                if (digest != null) {
                    parts += "最新简报（${digest.digest_date} ${ctxEdition(digest.edition)}）导读：${digest.overview}"
                    // This is a second network call, so its failure also ends in the catch.
                    val arc = cloud.getArchive(digest.id)
                    // At most ten picked archive items are listed, each with its reason when one
                    // is present.
                    arc.second.filter { it.picked }.take(10).forEach {
                        parts += "· ${it.title}" + if (it.why.isNotEmpty()) "（${it.why}）" else ""
                    }
                }
                // The joined text is capped at 6000 characters.
                val out = parts.joinToString("\n").take(6000)
                ctxCache.value = out
                ctxCacheAt = System.currentTimeMillis()
                // The cache time is set before the callback, so a re-entrant call sees a fresh
                // cache.
                onReady(out)
            } catch (e: Exception) { ctxCache.value = null; onReady("") }
        }
    }

    // 简报版次的中文名；flash-HHMM 显示为“特刊 HH:MM”
    private fun ctxEdition(e: String): String = when {
        // Maps edition codes to display names. For example, "flash-0930" gives substring(6, 8) =
        // "09" and substring(8) = "30", shown as "特刊 09:30".
        e == "daily" -> "日报"
        e == "morning" -> "早刊"
        e == "noon" -> "午刊"
        e == "evening" -> "晚刊"
        e.startsWith("flash-") -> "特刊 " + e.substring(6, 8) + ":" + e.substring(8)
        else -> "简报"
    }

    /**
     * Each call takes a new generation, cancels the previous stream job, and binds the loop to the
     * sid captured at that moment.
     */
    internal fun openStream() {
        if (!hasStaffd) return
        if (sid.isEmpty()) return
        val gen = ++streamGen
        streamJob?.cancel()
        val s = sid
        streamJob = scope.launch { openStream(this, gen, s) }
    }

    /** Applies one staffd event to the chat state. */
    internal fun onEvent(ev: StaffdEvent) {
        // Deltas are handled before the seq check, so they are never deduplicated and never
        // advance lastSeq. Every other event is applied once per seq.
        when {
            ev.kind == "task_delta" -> {
                lastBusyEventAt = System.currentTimeMillis()
                // When reset is "true", the buffer becomes empty and this delta's own text is not
                // appended.
                streamRaw = if (ev.data["reset"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } == "true") "" else streamRaw + ev.text
                // Gate the bubble on the spoken text, not on the raw stream (which may hold tool-call JSON).
                val speech = speechOf(streamRaw)
                if (speech.isEmpty()) {
                    // Tool-call JSON with no speech yet: drop any open bubble…
                    removeStreamBubble()
                    // …and show the tool being called as the think label.
                    if (busy.value) {
                        // Picks the first "tool":"name" value in the raw buffer.
                        val tool = Regex("\"tool\"\\s*:\\s*\"([^\"]+)\"")
                            .find(streamRaw)?.groupValues?.get(1)
                        if (!tool.isNullOrBlank()) thinkLabel.value = "正在调用 $tool…"
                    }
                } else {
                    // The first delta with speech appends an empty assistant bubble and records
                    // its index.
                    if (!streaming.value) { msgs.value += ChatMsg("assistant", "", System.currentTimeMillis()); streamIdx = msgs.value.lastIndex; streaming.value = true }
                    val list = msgs.value.toMutableList()
                    // The bubble text is replaced with the whole speech each time, not appended.
                    list.getOrNull(streamIdx)?.let { cur -> list[streamIdx] = cur.copy(text = speech); msgs.value = list }
                    speechHook?.invoke(speech)
                }
            }
            ev.seq <= lastSeq -> Unit // already applied
            else -> {
                // lastSeq advances even for events that the branches below then ignore.
                lastSeq = ev.seq
                lastBusyEventAt = System.currentTimeMillis()
                when (ev.kind) {
                    "task_note" -> {
                        // Notes that arrive while idle are dropped.
                        if (!busy.value) return
                        // An empty note keeps the current label.
                        thinkLabel.value = ev.text.ifEmpty { thinkLabel.value }
                    }
                    "task_tool" -> {
                        if (busy.value) { if (ev.text.isNotEmpty()) thinkLabel.value = ev.text }
                        // A tool call closes the segment: its partial bubble is removed, and later
                        // speech opens a new one.
                        endStreamSegment()
                    }
                    "task_habit_ask" -> {
                        // One habit card per kind and summary.
                        val askKind = ev.data["kind"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }.orEmpty()
                        val askParams = ev.data["params"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        if (askKind.isNotEmpty()) {
                            // Duplicates are checked across every message by kind and summary, not
                            // by seq.
                            val dup = msgs.value.any { it.habit?.kind == askKind && it.habit?.summary == ev.text }
                            if (!dup) {
                                // ts is in seconds; 0 falls back to now.
                                msgs.value += ChatMsg("assistant", ev.text,
                                    if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), false,
                                    habit = HabitCard(askKind, ev.text,
                                        instruction = askParams?.pf("instruction").orEmpty(),
                                        scopeProject = askParams?.pf("scope_project").orEmpty()))
                                persist()
                            }
                        }
                        // Returns before the shared code below, and persist only runs when a card
                        // was added.
                        return
                    }
                    "monitor_request" -> {
                        // Confirmation card for a monitor task; one card per monitor_id, replays are skipped.
                        val monitorId = ev.data["monitor_id"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: ""
                        // Cards without a monitor_id, or whose id is already shown, are skipped.
                        if (monitorId.isEmpty() || msgs.value.any { it.monitor?.id == monitorId }) return
                        val chArr = ev.data["channels"]?.let { runCatching { it.jsonArray }.getOrNull() } ?: emptyList()
                        // A channel counts as ok only when its "ok" field's content is exactly
                        // "true".
                        val fchs = chArr.map { el ->
                            MonitorChannel(el.pf("id").orEmpty(), el.pf("label").orEmpty(),
                                runCatching { el.jsonObject["ok"]?.jsonPrimitive?.content == "true" }.getOrDefault(false),
                                el.pf("tail"), el.pf("hint"))
                        }
                        // mins defaults to 30 when notice_mins is missing or not an integer.
                        msgs.value += ChatMsg("assistant", "备好一个监控任务「${ev.s("name")}」，等你确认上线。",
                            if (ev.ts > 0) ev.ts * 1000 else System.currentTimeMillis(), monitor = MonitorCard(
                                id = monitorId, name = ev.s("name"),
                                scope = ev.sl("scope_labels"), kinds = ev.sl("kinds_labels"),
                                mins = ev.s("notice_mins").toIntOrNull() ?: 30,
                                channels = fchs, status = "pending_confirm",
                            ))
                        persist()
                    }
                    "monitor_event" -> {
                        // A monitor hit, keyed by its fingerprint; without one, by task id and seq.
                        val payload = ev.data["data"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: return
                        // Without a fingerprint, the key is built from task_id and seq.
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
                        // Requests without an exec_id, or whose id is already shown, are skipped.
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
                            // A final message clears busy and the resend streak; queued follow-ups
                            // fire after the stream is closed with the final text.
                            stopThinkTimer(); busy.value = false; resendStreak = 0
                        }
                        if (progress) {
                            endStreamSegment()
                            // A progress message is appended as its own assistant message after
                            // the segment's bubble is removed.
                            if (ev.text.isNotEmpty()) msgs.value += ChatMsg("assistant", ev.text, System.currentTimeMillis())
                        } else finishStream(ev.text)
                        persist()
                        // Follow-ups go out only after persist, so the snapshot holds the finished
                        // turn.
                        if (!progress) flushFollowups()
                    }
                    "task_failed" -> {
                        stopThinkTimer(); busy.value = false
                        // The partial bubble stays in msgs; only the streaming state is dropped.
                        dropStream()
                        // The error text is added as a bad assistant message.
                        msgs.value += ChatMsg("assistant", ev.text.ifEmpty { "引擎执行出错" }, System.currentTimeMillis(), true)
                        persist()
                        flushFollowups()  // a queued follow-up fires after an error too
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
                        // Stale pending turns are demoted first, so only turns younger than
                        // fifteen minutes can be promoted below.
                        sweepStalePending()
                        reconcileUserTurn(ev.text, ev.ts, images)
                    }
                }
            }
        }
    }

  /** 思考秒表: 从 0 起每秒累加。 */
  private fun startThinkTimer() {
    // Any running timer is cancelled, so only one ticks at a time.
    stopThinkTimer()
    thinkSecs.value = 0
    thinkJob =
      scope.launch {
        // 每 45 秒重新打开一次事件流, 以补回进行中的进度。
        if (!isActive) return@launch
        // The first tick lands after one second.
        delay(1000)
        while (true) {
          thinkSecs.value += 1
          // With a session, the stream reopens at 45, 90, 135 seconds and so on.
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
    // Removal is by index, so streamIdx must still point at the bubble; an out-of-range index
    // removes nothing.
    if (streamIdx >= 0) {
      msgs.value =
        msgs.value.toMutableList().also {
          if (streamIdx < it.size) {
            it.removeAt(streamIdx)
          }
        }
      streamIdx = -1
    }
    // The streaming flag is cleared even when there was no bubble.
    streaming.value = false
  }

  /** 一段结束: 清空流缓冲并移除流式气泡。 */
  private fun endStreamSegment() {
    // Clearing the buffer keeps speech from the next segment from including text that came before
    // the tool call.
    streamRaw = ""
    removeStreamBubble()
  }

  /**
   * Ends a turn with its final text and leaves no streaming state behind.
   */
  private fun finishStream(text: String) {
    streamRaw = ""
    if (streamIdx >= 0) {
      msgs.value =
        msgs.value.toMutableList().also {
          // If streamIdx no longer points inside the list, the final text is appended instead.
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
    // The bubble stays in msgs with its partial text, but later deltas start a new one.
    streamRaw = ""
    streamIdx = -1
    streaming.value = false
  }

  /** 打断当前会话的回答, 8 秒超时, 失败静默。 */
  fun stopChat() {
    // The sid is captured so a session switch during the call does not change its target.
    val s = sid
    if (s.isEmpty()) return
    scope.launch {
      runCatching {
        // Timeouts and errors from stopChatAgent are swallowed by runCatching.
        withTimeout(8000) { stopChatAgent(s) }
      }
    }
  }

  fun setInbox(tag: InboxTag?) {
    // The tag is stored locally even without a session; the server is patched only when one
    // exists, and patch errors are ignored.
    inboxTag.value = tag
    if (sid.isNotEmpty()) scope.launch { runCatching { staffd.patchInbox(sid, tag) } }
  }

  /** 置忙, 记下本条文本并启动看门狗。 */
  private fun armFor(t: String) {
    // Busy is set before the watchdog is armed, because its loop exits at once while busy is
    // false.
    busy.value = true
    lastSentText = t
    armWatchdog()
  }

  /**
   * Returns true once dispatch is launched; a later network failure is reported through
   * sendFailed, not through this return value.
   */
  fun send(preset: String? = null): Boolean {
    val t = (preset ?: input.value).trim()
    // A preset send never carries the pending image.
    val img = if (preset != null) "" else pendingImg.value
    // Returns false with no error text when there is nothing to send or staffd is not configured.
    if ((t.isEmpty() && img.isEmpty()) || !hasStaffd) return false
    // 正在回答或仍在发送时拒绝再发。
    if (busy.value || sendMutex.isLocked) {
      err.value = "等小元说完再发"
      return false
    }
    err.value = ""
    // These are cleared for preset sends too, so a follow-up or a habit answer also empties the
    // compose box and the pending image.
    input.value = ""
    pendingImg.value = ""
    // The bubble is pending until a matching task_user or chat_user event promotes it.
    msgs.value =
      msgs.value +
      ChatMsg(
        "user",
        t,
        System.currentTimeMillis(),
        image =
          if (img.isEmpty()) {
            null
          } else {
            img
          },
        pending = true,
      )
    persist()
    // The bubble is persisted before busy is set, so a restart still shows the pending turn.
    armFor(t)
    thinkLabel.value = "小元正在想…"
    startThinkTimer()
    launchSend(t, img)
    return true
  }

    private fun launchSend(t: String, img: String) {
        scope.launch {
            // In the no-session branch, buildContext usually returns at once, so the lock is
            // released before LaunchSendAction runs.
            sendMutex.withLock {
                if (sid.isEmpty()) {
                    // No session yet: build one first, then send once its id is known.
                    buildContext { s -> scope.launch { LaunchSendAction(this@ChatRepository, t, s, img).execute() } }
                } else { openStream(); try { staffd.sendChat(sid, t, img.ifEmpty { null }, thinking.value) } catch (e: Exception) { sendFailed(t, e) } }
            }
        }
    }

    /**
     * Matches text exactly rather than with TurnKey, and resends without an image.
     */
    private fun resendAfterStall(t: String) {
        val list = msgs.value.toMutableList()
        // Reuse the last matching user bubble, or append a fresh one.
        val i = list.indexOfLast { it.role == "user" && it.text == t && (it.bad || it.pending) }
        // A bad or pending bubble is reset to pending instead of being duplicated.
        if (i >= 0) list[i] = list[i].copy(bad = false, pending = true)
        else list.add(ChatMsg(role = "user", text = t, ts = System.currentTimeMillis(), pending = true))
        msgs.value = list; persist()
        armFor(t)
        thinkLabel.value = "小元正在想…"; startThinkTimer()
        launchSend(t, "")
    }

    /**
     * Marks the newest pending bubble with this exact text as bad. The exception message, or a
     * default, becomes the chat error.
     */
    fun sendFailed(t: String, e: Exception) {
        val list = msgs.value.toMutableList()
        val i = list.indexOfLast { it.role == "user" && it.pending && it.text == t }
        if (i >= 0) { list[i] = list[i].copy(bad = true, pending = false); msgs.value = list }
        stopThinkTimer(); busy.value = false; err.value = e.message ?: "没发出去"; persist()
    }

    fun dropCurrent() {
        // The session id and seq are cleared after halt stops the old stream.
        halt(); sid = ""; lastSeq = 0
        // Persisting here overwrites the stored snapshot with an empty chat under the same key.
        msgs.value = emptyList(); pendingImg.value = ""; showSessions.value = false; persist()
    }

    /** 收掉当前的流、看门狗、思考计时与排队的追问，不再忙。 */
    private fun halt() {
        // The generation is bumped as in openStream, so a loop still winding down can't write the
        // old session's events into the next chat.
        streamGen++; streamJob?.cancel(); streamJob = null; watchdogJob?.cancel(); watchdogJob = null
        // Queued follow-ups belong to the old chat and are discarded.
        followups.clear()
        stopThinkTimer()
        dropStream(); busy.value = false; err.value = ""
    }

    /**
     * Only the first pending card with this kind and summary is answered; cards already answered
     * are skipped.
     */
    fun answerHabit(kind: String, summary: String, ok: Boolean) {
        val list = msgs.value
        val i = list.indexOfFirst { it.habit?.kind == kind && it.habit?.summary == summary && it.habit?.status == "pending" }
        if (i < 0) return
        val m = list[i]; val h = m.habit ?: return
        val out = msgs.value.toMutableList()
        // The status changes before send runs, so it stays changed even if send rejects the reply
        // while busy.
        out[i] = m.copy(habit = h.copy(status = if (ok) "confirmed" else "declined"))
        msgs.value = out; persist()
        // The answer goes out as an ordinary user turn.
        send(if (ok) "确认" else "取消")
    }

    /**
     * Scans from newest to oldest. Within one message, an exec card is checked before a monitor
     * card.
     */
    fun latestPendingCard(): PendingCard? {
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
        // Only cards still "pending" can be confirmed; repeated taps are ignored.
        if (cs.status != "pending") return
        scope.launch { confirmExecAndReport(m, cs, cardId) }
    }

    fun cancelExec(cardId: String) {
        val i = msgs.value.indexOfFirst { it.exec?.id == cardId }
        if (i < 0) return
        val m = msgs.value[i]; val cs = m.exec ?: return
        // Same guard as confirmExec.
        if (cs.status != "pending") return
        scope.launch { runCancelExec(m, cs, cardId) }
    }

    private suspend fun confirmMonitorCard(ms: MonitorCard, cardId: String) {
        try {
            // A Conflict is treated as success and falls through to mark the card active.
            staffd.managedMonitorConfirm(ms.id)
        } catch (e: NetErr.Conflict) {}
        catch (e: Exception) { err.value = e.message ?: "定时闹钟没建上"; return }
        updMonitor(ms.copy(status = "active"))
        // The marker text is sent as a user turn carrying the card id.
        send("__monitor_confirmed__:$cardId")
    }

    private suspend fun cancelMonitorCard(ms: MonitorCard, cardId: String) {
        try {
            staffd.managedMonitorDelete(ms.id)
        } catch (e: Exception) { err.value = e.message ?: "没取消成"; return }
        // The card is marked cancelled only after the server delete succeeds.
        updMonitor(ms.copy(status = "cancelled"))
        send("__monitor_cancelled__:$cardId")
    }

    /**
     * Replaces the first message whose monitor id matches, then persists.
     */
    private fun updMonitor(ms: MonitorCard) {
        val i = msgs.value.indexOfFirst { it.monitor?.id == ms.id }; if (i < 0) return
        msgs.value = msgs.value.toMutableList().also { it[i] = it[i].copy(monitor = ms) }; persist()
    }

    fun confirmMonitor(cardId: String) {
        val i = msgs.value.indexOfFirst { it.monitor?.id == cardId }; if (i < 0) return
        val m = msgs.value[i]; val ms = m.monitor ?: return
        // Only pending_confirm cards react, so a second tap does nothing.
        if (ms.status != "pending_confirm") return
        scope.launch { confirmMonitorCard(ms, cardId) }
    }

    fun cancelMonitor(cardId: String) {
        val i = msgs.value.indexOfFirst { it.monitor?.id == cardId }; if (i < 0) return
        val m = msgs.value[i]; val ms = m.monitor ?: return
        // Same guard as confirmMonitor.
        if (ms.status != "pending_confirm") return
        scope.launch { cancelMonitorCard(ms, cardId) }
    }

    fun ask(text: String) {
        showSessions.value = false
        // When a send is not possible right now, the text goes into the compose box instead.
        if (hasStaffd && !busy.value && !sendMutex.isLocked) send(text)
        else input.value = text
    }

    fun openSessions() {
        // The old list and error are cleared before the fetch so the UI shows loading.
        showSessions.value = true; sessionErr.value = ""; sessionList.value = null
        scope.launch {
            try {
                // At most 100 sessions are kept. A session with a null id throws inside the try
                // and surfaces as sessionErr.
                sessionList.value = staffd.listChatSessions().take(100).map {
                    SessionMeta(it.id!!, it.goal ?: "", it.state ?: "", (it.updated_at ?: 0L), (it.created_at ?: 0L))
                }
            } catch (e: Exception) { sessionErr.value = e.message ?: "会话记录拉不出来" }
        }
    }

    /** 切到另一场会话。 */
    fun switchSession(id: String) {
        // Picking the current session only closes the panel.
        if (id == sid) { showSessions.value = false; return }
        // A switch already in flight blocks another one.
        if (loadingSession.value) return
        loadingSession.value = true
        scope.launch {
            try {
                // History is fetched before any teardown, so a failed fetch leaves the current
                // session untouched.
                val (hist, seq) = staffd.fetchChatSession(id)
                // 旧流+旧后台协程+思考计时一并收掉再进
                streamJob?.cancel(); streamJob = null; stopThinkTimer()
                dropStream(); busy.value = false; err.value = ""
                // The sid setter also updates inSessionFlow.
                sid = id
                lastSeq = seq     // 只追"打开之后的新动静"，历史不重放
                // 非 user 的 role 一律当小元（assistant）
                msgs.value = hist.map {
                    ChatMsg(role = if (it.role != "user") "assistant" else "user",
                        text = it.text, ts = it.ts, image = it.image)
                }
                persist(); showSessions.value = false
                // 最后一条是用户的 → 小元还在想，续上思考态
                if (msgs.value.lastOrNull()?.role == "user") {
                    // Recorded so the watchdog can resend this text once if the resumed turn
                    // stalls.
                    lastSentText = msgs.value.last().text
                    busy.value = true; armWatchdog()
                    thinkLabel.value = "小元正在想…"; startThinkTimer()
                }
                // Opened last, with lastSeq already set to the fetched seq.
                openStream()
            } catch (e: Exception) {
                sessionErr.value = e.message ?: "这场会话切不过去"
            } finally {
                loadingSession.value = false
            }
        }
    }

    fun isCurrentSession(id: String) = id == sid

    /** 用户确认后真删：服务端删除 → 列表剔除；删的是当前会话就丢掉当前会话。 */
    fun deleteSessionConfirmed(id: String) {
        scope.launch {
            try {
                staffd.deleteChatSession(id)
                // The local list and the current session change only after the server delete
                // succeeds.
                sessionList.value = sessionList.value?.filterNot { it.id == id }
                if (id == sid) dropCurrent()
                // The boost data for the deleted session is dropped as well.
                boost.dropSession(id)
            } catch (e: Exception) {
                sessionErr.value = e.message ?: "这场会话删不掉"
            }
        }
    }

    /** 换了账户：收掉上个账户的流与忙态，缓存的上下文作废，再读回这个账户自己的对话。 */
    fun onUserSwitched() { halt(); ctxCacheJob?.cancel(); ctxCache.value = null; ctxCacheAt = 0; restore() }

    /** 清本机会话缓存，丢掉当前会话，清空 boost。 */
    fun wipeLocal() { kv.remove(storeKey()); dropCurrent(); boost.wipe() }

    /**
     * 聊天消息，可附带图片以及执行、监控、命中、任务、习惯卡片。
     */
    @Serializable data class ChatMsg(
        val role: String, val text: String, val ts: Long,
        val bad: Boolean = false, val image: String? = null,
        val exec: ExecCard? = null, val monitor: MonitorCard? = null,
        val hit: MonitorHit? = null, val task: TaskCard? = null, val habit: HabitCard? = null,
        val pending: Boolean = false,
    )

    /**
     * status starts as "pending"; confirmExec and cancelExec act only in that state.
     */
    @Serializable
    data class ExecCard(val id: String, val to: String, val subject: String, val body: String, val status: String, val note: String? = null)

    /**
     * Every field has a default, so a JSON object missing any of them still decodes.
     */
    @Serializable
    data class ChatSnap(val sid: String = "", val lastSeq: Long = 0, val msgs: List<ChatMsg> = emptyList())

    /**
     * status starts as "pending" and answerHabit moves it to "confirmed" or "declined".
     */
    @Serializable
    data class HabitCard(
        val kind: String,
        val summary: String,
        val instruction: String = "",
        val scopeProject: String = "",
        val status: String = "pending",
        val note: String? = null,
    )

    /** A serializable monitor entry with its scope, kinds, interval, channels and status. */
    @Serializable
    data class MonitorCard(
        val id: String,
        val name: String,
        val scope: List<String> = emptyList(),
        val kinds: List<String> = emptyList(),
        val mins: Int = 30,
        /** The named channels attached to the monitor. Defaults empty so this is
         * wire-compatible when the field is absent. */
        val channels: List<MonitorChannel> = emptyList(),
        val status: String,
        val note: String? = null
    )

    /**
     * Defaults let channels with missing ok, tail or hint fields decode.
     */
    @Serializable data class MonitorChannel(
        val id: String, val label: String,
        val ok: Boolean = false, val tail: String? = null, val hint: String? = null)

    /**
     * isMonitor tells callers whether to use the monitor or the exec confirm path.
     */
    data class PendingCard(val id: String, val isMonitor: Boolean)

    // 모니터 결과 항목.
    @Serializable
    data class MonitorHit(
        val fp: String, val taskName: String, val kindLabel: String, val exchange: String,
        val title: String, val url: String, val published: String, val snippet: String,
        val sourceName: String
    )

    /** 一条落盘消息；可选字段默认 null。 */
    @Serializable
    private data class PersistImg(
        val role: String, val text: String, val ts: Long, val bad: Boolean = false,
        val image: String? = null, val exec: ExecCard? = null,
        val monitor: MonitorCard? = null, val hit: MonitorHit? = null,
        val task: TaskCard? = null,
        val habit: HabitCard? = null,
        val pending: Boolean = false,
    )

    /**
     * No field has a default, so a stored snapshot missing any of them fails to decode and restore
     * falls back to an empty chat.
     */
    @Serializable private data class PersistSnap(val sid: String, val lastSeq: Long, val msgs: List<PersistImg>)

    /** 本机保留的一条会话。 */
    data class SessionMeta(
        val id: String, val goal: String, val state: String,
        val updatedAt: Long, val createdAt: Long,
    )

    /** 会话卡片的 4 要素。 */
    @Serializable
    data class TaskCard(val sessionId: String, val projectId: String, val projectName: String, val title: String)
}

// Event field readers: a missing or non-string field reads as "" (a list as empty).
private fun JsonElement.pf(k: String): String = runCatching { jsonObject[k]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
/**
 * Same rule as pf, applied to the event's data map.
 */
private fun StaffdEvent.s(k: String): String = runCatching { data[k]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
/**
 * If any element is not a primitive, jsonPrimitive throws, and the whole list reads as empty.
 */
private fun StaffdEvent.sl(k: String): List<String> = runCatching { data[k]?.jsonArray?.map { it.jsonPrimitive.content } }.getOrNull().orEmpty()
