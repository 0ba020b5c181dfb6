package com.veldetec.baton.data

import android.content.Context

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.staffd.StaffdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 🔥 Local full‑text search boost layer.
 *
 * Design:
 *   The backend (stafd) remains our source of truth.  This layer is a
 *   pure local cache for speeding up session/message lookup in the UI.
 *
 *   • Per‑account databases are isolated so logging out and back in never
 *     mixes indexes.
 *   • Background fills run on Dispatchers.IO; `boosting` reports whether
 *     one is running.
 */
class SearchBoost(
    private val context: Context,
    private val cloud: CloudClient,
    private val stafd: StaffdClient,
    private val scope: CoroutineScope,
) {
    private val dbMutex = Any()
    private val fillMutex = Mutex()
    private var db: SearchIndexDb? = null    // per‑user isolation: reopened on uid change
    private var dbUid: String = ""
    /** True while a background fill is running. */
    val boosting = MutableStateFlow(false)

    /**
     * Lazily opens the per‑user search database, reopening it whenever the
     * signed‑in user changes to keep data isolated across account swaps.
     */
    private fun database(): SearchIndexDb? = synchronized(dbMutex) {
        val uid = cloud.currentUserId()
        // On a user change the old database is only closed here; its file is deleted only by wipe.
        if (db == null || uid != dbUid) {
            try { db?.close() } catch (_: Exception) {}
            db = SearchIndexDb(context, uid)
            dbUid = uid
        }
        db
    }

    @Volatile private var lastFillAt = 0L
    private var fillJob: Job? = null

    /**
     * Kick off a throttled background fill. Safe to call repeatedly from
     * anywhere — concurrent fills are serialized by [fillMutex]. Bails if another
     * fill is currently in flight (or finished within the cooldown).
     */
    fun kickFill(force: Boolean = false) {
        if (!cloud.loggedIn.value) return
        // This check is not atomic with the launch below; fillMutex still keeps two fills from
        // running at once.
        if (fillJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // With lastFillAt at 0 the first call always passes; after a fill at t, calls before t +
        // 60000 ms return unless forced.
        if (!force && now - lastFillAt < REFILL_THROTTLE_MS) return
        val d = database() ?: return
        fillJob = scope.launch(Dispatchers.IO) {
            fillMutex.withLock {
                boosting.value = true
                try {
                    val remote = stafd.listAllSessions()
                    // A null id throws here, which ends the whole fill through the outer catch.
                    val rows = remote.map {
                        SessionIdxRow(
                            it.id!!,
                            it.goal.orEmpty(),
                            it.state.orEmpty(),
                            it.updated_at ?: 0L,
                            it.created_at ?: 0L,
                        )
                    }
                    // Computed before putSessions writes this list, so the comparison sees the
                    // rows left by the previous fill.
                    val stale = d.staleSids(rows)
                    d.putSessions(rows)
                    // Cleanup any local rows whose server twin disappeared
                    d.pruneSessions(rows.map { it.id })

                    for (sid in stale) {
                        // Stops fetching as soon as the user logs out, even mid-list.
                        if (!cloud.loggedIn.value) break
                        try {
                            val (msgs, _) = stafd.fetchChatSession(sid)
                            // Cleared before writing so a re-fetched session does not keep its old
                            // message rows next to the new ones.
                            d.clearMsgs(sid)
                            d.putMsgs(msgs.map {
                                MsgIdxRow(sid, it.role, it.text, it.ts)
                            })
                        } catch (_: Exception) {
                            // A session left without messages reads as stale, so the next fill
                            // fetches it again instead of keeping outdated messages.
                            d.clearMsgs(sid)
                        }
                        delay(FILL_THROTTLE_MS)
                    }
                    // Set only after a fill finishes without an outer exception, so a failed fill
                    // leaves the cooldown open and the next call retries.
                    lastFillAt = System.currentTimeMillis()
                } catch (_: Exception) {}
                finally { boosting.value = false }
            }
        }
    }

    /** Searches the cached sessions. */
    fun searchSessions(kw: String, hitLimit: Int = 30): List<SessionIdxRow> =
        database()?.searchSessions(kw, hitLimit) ?: emptyList()

    /** Searches the cached message bodies. */
    fun searchMsgs(kw: String, hitLimit: Int = 20): List<SearchHit> =
        database()?.searchMsgs(kw, hitLimit) ?: emptyList()

    /** Remove cached rows for one session. */
    fun dropSession(sid: String) { database()?.dropSession(sid) }

    /** Cancels any running fill and deletes the current per‑user DB. */
    fun wipe() {
        fillJob?.cancel()
        synchronized(dbMutex) {
            val old = db
            db = null
            dbUid = ""
            if (old != null) {
                // The name is read before close so the file can still be deleted afterwards.
                val dbName = old.databaseName
                try { old.close() } catch (_: Exception) {}
                try { context.deleteDatabase(dbName) } catch (_: Exception) {}
            }
        }
    }

    companion object {
        /** Pause between fetching the messages of two sessions. */
        private const val FILL_THROTTLE_MS = 200L
        /** Cooldown between background fills (unless forced). */
        private const val REFILL_THROTTLE_MS = 60_000L
    }
}
