/*
 * Keeps a per-account map of small user-state rows, each identified by kind and key, and resolves
 * conflicts by keeping the row with the newer updated_at. Every read or write first calls
 * ensureLoaded, which reloads the local mirror and the pending-push queue from the key-value store
 * whenever the cloud account changes. It also imports old per-key entries once. Local writes
 * update the mirror and the queue, persist both, and schedule a delayed push to staffd. sync
 * pushes first, then pulls remote rows into the mirror and bumps version so observers re-read.
 */
package com.veldetec.baton.core.tasks

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.staffd.UserStateRow
import com.veldetec.baton.core.store.KvStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Minimal LWW cloud store for the small task map: clears, accept audit,
 * templates, and read/seen caches. Restores after account change.
 */
class UserStateStore(
    private val kv: KvStore,
    private val cloud: CloudClient,
    private val stafd: StaffdClient,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Holds the latest known row per slot for the active account; all reads are served from here.
     */
    private val mirror = ConcurrentHashMap<String, UserStateRow>()
    /**
     * Rows waiting to be pushed, one per slot; a newer local write for a slot replaces the older
     * queued row.
     */
    private val out = ConcurrentHashMap<String, UserStateRow>()
    @Volatile private var flushPending = false
    private val syncLock = Mutex()
    /**
     * Only sync increments this, so it signals remote changes rather than local puts.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /**
     * Starts empty, so a signed-out user id of "" matches it and loads nothing.
     */
    private var uid: String = ""
    /**
     * The NUL separator keeps kind "a.b" with key "c" apart from kind "a" with key "b.c".
     */
    private fun slot(kind: String, key: String) = "$kind\u0000$key"
    private fun mirrorKey(u: String) = "studio.state.v1.$u"
    private fun outKey(u: String) = "studio.state.out.v1.$u"
    private fun migratedKey(u: String) = "studio.state.migrated.$u"

    private fun ensureLoaded() {
        val u = cloud.currentUserId()
        // Fast path without the lock; the synchronized block checks again so that only one caller
        // reloads for a given account change.
        if (u == uid) return
        synchronized(this) {
            if (u == uid) return
            uid = u
            mirror.clear()
            out.clear()
            // Signed-out or anonymous users get empty maps and nothing is read from or written to
            // storage.
            if (uid.isEmpty() || uid == "anon") return
            // A corrupt persisted list is skipped whole, leaving the mirror empty rather than
            // failing the caller.
            runCatching {
                kv.getString(mirrorKey(uid))?.let { s ->
                    json.decodeFromString(ListSerializer(UserStateRow.serializer()), s)
                        .forEach { if (it.kind.isNotEmpty() && it.key.isNotEmpty()) mirror[slot(it.kind, it.key)] = it }
                }
            }
            runCatching {
                kv.getString(outKey(uid))?.let { s ->
                    json.decodeFromString(ListSerializer(UserStateRow.serializer()), s)
                        .forEach { if (it.kind.isNotEmpty() && it.key.isNotEmpty()) enqueue(it) }
                }
            }
            // Runs under the same lock, after the persisted maps are loaded, so legacy rows merge
            // against them.
            migrateLegacy()
        }
    }

    private fun migrateLegacy() {
        // The flag is per account, so each account scans the legacy keys once.
        if (uid.isNotEmpty() && kv.getBool(migratedKey(uid))) return
        val got = mutableListOf<UserStateRow>()
        val consume = mutableListOf<String>()
        runCatching {
            for ((k, v) in kv.all()) {
                when {
                    k.startsWith("studio-task-clear-") -> {
                        // A clear entry stores its timestamp as a numeric string, and that same
                        // string becomes the row value.
                        val at = (v as? String)?.toLongOrNull() ?: 0L
                        val task = k.removePrefix("studio-task-clear-")
                        if (at > 0 && task.isNotEmpty()) got.add(UserStateRow("task.clear", task, at.toString(), at))
                        // The key is removed even when it yields no row, so unparseable entries
                        // are not rescanned.
                        consume.add(k)
                    }
                    k.startsWith("studio-task-acc-") -> {
                        val raw = v as? String
                        val task = k.removePrefix("studio-task-acc-")
                        if (raw != null && task.isNotEmpty()) {
                            val at = runCatching {
                                val o = json.parseToJsonElement(raw).jsonObject
                                (long(o, "acceptedAt") ?: 0L).takeIf { it > 0 } ?: long(o, "launchedAt") ?: 0L
                            }.getOrDefault(0L)
                            if (at > 0) got.add(UserStateRow("task.acc", task, raw, at))
                        }
                        consume.add(k)
                    }
                    // Only the current account's template list is migrated; lists under other
                    // accounts' keys stay in the store.
                    k == "studio-task-tpl-$uid" -> {
                        val raw = v as? String
                        if (raw != null) runCatching {
                            (json.parseToJsonElement(raw) as? JsonArray)?.forEach { el ->
                                val o = el.jsonObject
                                val id = str(o, "id") ?: ""
                                if (id.isNotEmpty()) {
                                    // A template's time is lastRunAt when positive, else
                                    // createdAt; without either it keeps timestamp 0 but is still
                                    // imported.
                                    val at = (long(o, "lastRunAt") ?: 0L).takeIf { it > 0 } ?: long(o, "createdAt") ?: 0L
                                    got.add(UserStateRow("task.tpl", id, el.toString(), at))
                                }
                            }
                        }
                        consume.add(k)
                    }
                    k == "studio-task-seen" -> {
                        val raw = v as? String
                        if (raw != null) runCatching {
                            val o = json.parseToJsonElement(raw).jsonObject
                            // Legacy values are in seconds; rows use milliseconds.
                            o["projects"]?.jsonObject?.forEach { (id, it) ->
                                val at = it.jsonPrimitive.content.toLongOrNull() ?: 0L
                                // The value keeps the seconds string while updated_at is in
                                // milliseconds: project "p" at 5 becomes value "5", updated_at
                                // 5000.
                                if (at > 0) got.add(UserStateRow("task.seenproj", id, at.toString(), at * 1000))
                            }
                            o["sessions"]?.jsonObject?.forEach { (id, it) ->
                                val at = it.jsonPrimitive.content.toLongOrNull() ?: 0L
                                if (at > 0) got.add(UserStateRow("task.read", id, at.toString(), at * 1000))
                            }
                        }
                        consume.add(k)
                    }
                }
            }
        }
        for (r in got) {
            val s = slot(r.kind, r.key)
            val cur = mirror[s]
            // Ties go to the legacy row, unlike sync, which keeps the local row on a tie.
            if (cur == null || r.updated_at >= cur.updated_at) mirror[s] = r
            enqueue(r)
        }
        for (k in consume) runCatching { kv.remove(k) }
        // Persists even when nothing was found, so the mirror and queue loaded above are written
        // back unchanged.
        persistMirror()
        persistOut()
        if (uid.isNotEmpty()) kv.putBool(migratedKey(uid), true)
        if (got.isNotEmpty()) scheduleFlush()
    }

    /** Always sync lookups so [raw]/[num]/[rows] match the active account. */
    fun raw(kind: String, key: String): String {
        // Returns before loading, so an empty key never triggers an account reload.
        if (key.isEmpty()) return ""
        ensureLoaded()
        return mirror[slot(kind, key)]?.value ?: ""
    }
    /**
     * Missing or non-numeric values read as 0.
     */
    fun num(kind: String, key: String): Long = raw(kind, key).toLongOrNull() ?: 0L
    fun rows(kind: String): List<Pair<String, String>> {
        ensureLoaded()
        // Rows with empty values are left out, and the newest come first.
        return mirror.values.filter { it.kind == kind && it.value.isNotEmpty() }
            .sortedByDescending { it.updated_at }
            .map { it.key to it.value }
    }

    fun put(kind: String, key: String, value: String, at: Long = System.currentTimeMillis()) {
        if (kind.isEmpty() || key.isEmpty()) return
        ensureLoaded()
        val s = slot(kind, key)
        val r = mirror[s]
        // An older write is dropped without touching the queue; an equal timestamp overwrites.
        if (r != null && at < r.updated_at) return
        val row = UserStateRow(kind, key, value, at)
        mirror[s] = row
        enqueue(row)
        persistMirror(); persistOut(); scheduleFlush()
    }

    private fun enqueue(row: UserStateRow) {
        val s = slot(row.kind, row.key)
        val cur = out[s]
        // Stale rows cannot displace a newer queued row, so the queue never goes back in time.
        if (cur != null && row.updated_at < cur.updated_at) return
        out[s] = row
    }

    fun putAll(rows: List<UserStateRow>) {
        if (rows.isEmpty()) return
        ensureLoaded()
        var changed = false
        for (row in rows) {
            if (row.kind.isEmpty() || row.key.isEmpty()) continue
            val s = slot(row.kind, row.key)
            val cur = mirror[s]
            if (cur != null && row.updated_at < cur.updated_at) continue
            mirror[s] = row
            enqueue(row)
            changed = true
        }
        // Storage writes and the flush are batched once per call and skipped when every row was
        // stale or invalid.
        if (changed) { persistMirror(); persistOut(); scheduleFlush() }
    }

    private fun persistMirror() {
        // Each persist rewrites the whole list; storage errors are swallowed and the in-memory
        // state stays current.
        if (uid.isEmpty() || uid == "anon") return
        runCatching { kv.putString(mirrorKey(uid), json.encodeToString(ListSerializer(UserStateRow.serializer()), mirror.values.toList())) }
    }

    private fun persistOut() {
        if (uid.isEmpty() || uid == "anon") return
        runCatching { kv.putString(outKey(uid), json.encodeToString(ListSerializer(UserStateRow.serializer()), out.values.toList())) }
    }

    private fun scheduleFlush() {
        if (flushPending) return
        // Calls within the 400 ms window share one push; the flag is cleared before pushing, so
        // writes during the push schedule another.
        flushPending = true
        scope.launch { delay(400); flushPending = false; runCatching { flushNow() } }
    }

    private suspend fun flushNow() {
        ensureLoaded()
        if (uid.isEmpty() || uid == "anon" || cloud.bearer() == null) return
        // At most PUSH_BATCH rows per push; with 450 queued, 250 wait for the next flush or sync.
        val rows = out.values.take(PUSH_BATCH)
        if (rows.isEmpty()) return
        syncLock.withLock {
            try {
                stafd.pushUserState(rows)
                rows.forEach {
                    val s = slot(it.kind, it.key)
                    val cur = out[s]
                    // A row rewritten during the push with a later time stays queued, because only
                    // rows no newer than the pushed copy are removed.
                    if (cur != null && cur.updated_at <= it.updated_at) out.remove(s)
                }
                persistOut()
            } catch (e: Exception) {
                // Rows stay queued for the next flush.
            }
        }
    }

    suspend fun sync() {
        ensureLoaded()
        if (uid.isEmpty() || uid == "anon" || cloud.bearer() == null) return
        // Pushing first means the pulled data already reflects local edits that reached the
        // server.
        flushNow()
        syncLock.withLock {
            // A failed fetch ends sync silently, leaving the mirror and version unchanged.
            val rows = runCatching { stafd.fetchUserState() }.getOrNull() ?: return@withLock
            var changed = false
            for (row in rows) {
                if (row.kind.isEmpty() || row.key.isEmpty()) continue
                val s = slot(row.kind, row.key)
                val cur = mirror[s]
                // Pulled rows win only when strictly newer and are not re-queued, so they are
                // never pushed back.
                if (cur == null || row.updated_at > cur.updated_at) { mirror[s] = row; changed = true }
            }
            if (changed) { persistMirror(); _version.value += 1 }
        }
    }

    private companion object { const val PUSH_BATCH = 200 }
}

/**
 * Gives null for a missing key or a value that is not a primitive.
 */
private fun str(o: JsonObject, key: String): String? =
    o[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }

/**
 * Gives null when the value is missing, not a primitive, or not a whole number, such as "1.5".
 */
private fun long(o: JsonObject, key: String): Long? =
    o[key]?.let { runCatching { it.jsonPrimitive.content.toLong() }.getOrNull() }
