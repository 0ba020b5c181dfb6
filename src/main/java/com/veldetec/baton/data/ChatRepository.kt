package com.veldetec.baton.data

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.fmt.TurnKey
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class ChatRepository(
    internal val cloud: CloudClient,
    internal val staffd: StaffdClient,
    private val kv: KvStore,
    private val boost: SearchBoost,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val CTX_CACHE_TTL = 300_000L
        private const val PERSIST_IMG_KEEP = 4

        /** 0 = today, 1 = within the previous 6 days, 2 = older. */
        fun sessionGroup(sec: Long): Int {
            val ms = sec * 1000
            // Uses the system zone's local midnight. Group 1 covers the six calendar days before
            // today.
            val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val weekStart = todayStart - 6 * 86_400_000L
            return when {
                ms >= todayStart -> 0
                ms >= weekStart -> 1
                else -> 2
            }
        }
    }

    private var ctxCacheAt = 0L
    private var ctxCacheJob: Job? = null
    private var lastSeq = 0L
    internal var streamGen = 0
    private var streamJob: Job? = null
    private var thinkJob: Job? = null

    val hasStaffd: Boolean = Conf.staffdConfigured()

    // History
    val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
    val busy = MutableStateFlow(false)
    val thinkSecs = MutableStateFlow(0)
    val thinkLabel = MutableStateFlow("小元正在想…")
    /** Error text for the chat (empty = none). */
    val err = MutableStateFlow("")

    // Stream
    val streaming = MutableStateFlow(false)
    val input = MutableStateFlow("")
    val thinking = MutableStateFlow(false)
    // Pending image for the next send (empty = none).
    val pendingImg = MutableStateFlow("")

    // Sessions
    val showSessions = MutableStateFlow(false)
    val sessionList = MutableStateFlow<List<SessionMeta>?>(null)
    val sessionErr = MutableStateFlow("")
    val loadingSession = MutableStateFlow(false)
    val inSessionFlow = MutableStateFlow(false)

    // Empty = no session yet; setting it keeps inSessionFlow in sync.
    internal var sid: String = ""
        set(v) {
            field = v
            inSessionFlow.value = v.isNotEmpty()
        }

    val inSession: Boolean get() = sid.isNotEmpty()
    val currentSid: String get() = sid

    private var streamIdx = -1
    private var streamRaw = ""

    var speechHook: ((String) -> Unit)? = null

    /** Same user text still pending, or sent within the last 3 minutes? */
    fun isRecentDuplicate(text: String): Boolean {
        val since = System.currentTimeMillis() - 180_000
        // Pending turns count as duplicates at any age. Turns marked bad never count.
        return msgs.value.any { it.role == "user" && !it.bad && (it.pending ||
            it.ts >= since) && TurnKey.same(it.text, text) }
    }

    // Texts queued while busy; flushFollowups sends them once idle.
    private val followups = mutableListOf<String>()
    /** Queue trimmed text. Empty/duplicate → false. */
    fun queueFollowup(text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        if (followups.contains(t)) return false
        followups.add(t); return true
    }

    private fun flushFollowups() {
        // Sends in FIFO order, one at a time, and stops once busy is set or the mutex is held. The
        // rest wait for the next flush.
        while (followups.isNotEmpty() && !busy.value && !sendMutex.isLocked) {
            send(followups.removeAt(0))
        }
    }

    // Short one-shot hint lines for the UI.
    val hints = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val pjson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val ctxCache = MutableStateFlow<String?>(null)
    private val sendMutex = Mutex()
    private val inboxTag = MutableStateFlow<InboxTag?>(null)

    // ── send/stream stall watchdog + one-shot retry ──
    // While busy, if lastBusyEventAt isn't refreshed for 90s → clean up and re-dispatch once.
    // A second stall in a row gives up with an error (never auto-resend twice).
    private var watchdogJob: Job? = null
    private var lastBusyEventAt = 0L
    private var lastSentText = ""   // text resent after a stall; cleared once the watchdog takes it
    private var resendStreak = 0     // consecutive auto-resends: a second stall in a row stops

    private fun armWatchdog() {
        // Re-arming resets the stall baseline and cancels any earlier watchdog, so only one runs
        // at a time.
        lastBusyEventAt = System.currentTimeMillis()
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive && busy.value) {
                delay(5_000)
                if (!busy.value) return@launch
                // Checks run every 5s, so a stall is caught between 90s and 95s after the last
                // event.
                if (System.currentTimeMillis() - lastBusyEventAt < 90_000) continue
                // Stall confirmed: cleanup first (think timer, dead stream, busy flag)
                val t = lastSentText; lastSentText = ""
                stopThinkTimer(); dropStream(); busy.value = false
                // A stall right after an auto-resend gives up and resets the streak, so there is
                // never a second automatic resend.
                if (t.isBlank() || resendStreak >= 1) { resendStreak = 0
                    err.value = "这件卡住了，没跑成"; hints.emit("这件卡住了，没跑成。等一下再试，或者重说一句") }
                else { resendStreak++
                    err.value = "卡住了，重派一次"; hints.emit("这件卡住了，我重新派一次"); resendAfterStall(t) }
                return@launch
            }
        }
    }

    // Sweep user turns stuck pending for more than 15 minutes → demote to normal.
    // Disk write only on change.
    private fun sweepStalePending() {
        val cutoff = System.currentTimeMillis() - 15 * 60_000L
        val current = msgs.value
        if (current.none { it.role == "user" && it.pending && it.ts < cutoff }) return
        msgs.value = current.map {
            if (it.role == "user" && it.pending && it.ts < cutoff) it.copy(pending = false) else it
        }
        persist()
    }

    private fun reconcileUserTurn(text: String, ts: Long, imgs: List<String>) {
        val m = msgs.value.toMutableList()
        // Matches the newest pending user turn with the same text. Its existing image wins over
        // the incoming one, and it stays pending.
        val idx = m.indexOfLast { it.role == "user" && it.pending && TurnKey.same(it.text, text) }
        if (idx >= 0) { val p = m[idx]; m[idx] = p.copy(image = p.image ?: imgs.firstOrNull()) }
        else m.add(ChatMsg("user", text, if (ts > 0) ts * 1000 else System.currentTimeMillis(),
            false, imgs.firstOrNull()))
        msgs.value = m
        persist()
    }

    // ── local persistence ──

    private fun storeKey(): String = "baton.chat.v1." + cloud.currentUserId()

    /** Last 200 messages; only the newest PERSIST_IMG_KEEP keep their image (none when stripImages),
     *  older image turns are kept as text. */
    private fun snapshot(stripImages: Boolean): String {
        val recent = msgs.value.takeLast(200)
        // With fewer than PERSIST_IMG_KEEP messages this goes negative and every image is kept.
        // With 200 messages it is 196, so only indices 196–199 keep their image.
        val keepFrom = recent.size - PERSIST_IMG_KEEP
        val items = recent.mapIndexed { i, m ->
            if (m.image != null && (i < keepFrom || stripImages))
                // A stripped image turn also loses exec, monitor, hit, task and habit, and an
                // empty text gets a placeholder so the turn isn't blank.
                PersistImg(m.role, m.text.ifEmpty { "（发过一张图片）" }, m.ts, m.bad, null, pending = m.pending)
            else PersistImg(m.role, m.text, m.ts, m.bad, m.image, m.exec, m.monitor, m.hit, m.task, m.habit, m.pending)
        }
        return pjson.encodeToString(PersistSnap.serializer(), PersistSnap(sid, lastSeq, items))
    }

    internal fun persist() {
        // If both writes fail, the error is dropped and the previously stored snapshot stays in
        // place.
        try {
            kv.putString(storeKey(), snapshot(false))
        } catch (e: Exception) {
            // Retry without images if the full snapshot can't be stored.
            try {
                kv.putString(storeKey(), snapshot(true))
            } catch (e1: Exception) {
            }
        }
    }
}
