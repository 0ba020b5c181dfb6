/*
 * Keeps each account's notes in an in-memory map, mirrors them to a local database and publishes
 * the non-deleted rows as a flow, then reconciles them with the cloud service. Edits mark rows
 * dirty and schedule a delayed push. syncAll pulls server changes first, skipping dirty local rows
 * and server copies that are not newer, and then pushes the dirty rows. The lock object guards the
 * map and the notes flow, while dbp swaps the store and clears memory when the signed-in user
 * changes. Trash and version-history calls go through to the cloud client and update only their
 * own flows or a single row.
 */
package com.veldetec.baton.data

import android.content.Context
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.CloudNote
import com.veldetec.baton.core.cloud.NotePut
import com.veldetec.baton.core.cloud.NoteVersion
import com.veldetec.baton.core.cloud.NoteVersionMeta
import com.veldetec.baton.core.fmt.epochToIso
import com.veldetec.baton.core.fmt.nowIso
import com.veldetec.baton.core.fmt.parseIso
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 笔记仓库：本地 SQLite + 服务器同步。内容逐字段透传——不加密不解密。 */
class NotesRepository(private val context: Context, private val cloud: CloudClient, private val scope: CoroutineScope) {
    /**
     * Becomes true only after init has loaded the local rows; dbp resets it on an account switch,
     * and wipeLocal resets it too.
     */
    val ready = MutableStateFlow(false)
    val notes = MutableStateFlow<List<NoteRow>>(emptyList())
    val syncing = MutableStateFlow(false)
    /**
     * Holds a user-facing message; an empty string means the last sync or flush succeeded.
     */
    val syncError = MutableStateFlow("")
    // 回收站：单独拉取，不并进主 notes 流
    val trashItems = MutableStateFlow<List<CloudNote>>(emptyList())
    val trashLoading = MutableStateFlow(false)
    val trashError = MutableStateFlow("")

    private val lock = Any()
    private var db: NotesDb? = null
    private var currentUid = ""
    /**
     * Insertion-ordered and keyed by note id; it also holds soft-deleted rows waiting to be
     * pushed, which publish filters out.
     */
    private var byId = linkedMapOf<String, NoteRow>()
    /**
     * Lets at most one delayed flush be pending at a time.
     */
    private var flushTimer: Job? = null
    /**
     * syncMutex serialises whole sync rounds; flushMutex stops a timed flush and a sync round's
     * push from running flushOnce at the same time.
     */
    private val syncMutex = Mutex()
    private val flushMutex = Mutex()
    /**
     * Set before the mutex is taken, so a round that fails still starts the 10-second window.
     */
    private var lastSyncAt = 0L

    /**
     * A server copy counts as clean: client_updated_at is set to the server's updated_at, and a
     * null private flag becomes false.
     */
    private fun rowFromServer(n: CloudNote): NoteRow = NoteRow(
        id = n.id,
        title = n.title,
        content = n.content,
        pinned = n.pinned,
        `private` = n.`private` == true,
        deleted = n.deleted,
        created_at = n.created_at,
        updated_at = n.updated_at,
        client_updated_at = n.updated_at,
        dirty = false
    )

    private fun upsertMemory(row: NoteRow) { synchronized(lock) { byId[row.id] = row; publish() } }
    private fun dropMemory(id: String) { synchronized(lock) { byId.remove(id); publish() } }
    private fun publish() {
        // The list is rebuilt from the map each time, so the flow never shows soft-deleted rows.
        synchronized(lock) { notes.value = byId.values.filter { !it.deleted } }
    }

    /**
     * Compares the cloud's current user id with the one the store was opened for; on a mismatch it
     * opens a new store, empties memory and clears ready until init runs again.
     */
    private fun dbp(): NotesDb {
        val uid = cloud.currentUserId()
        val existing = db
        if (existing != null && uid == currentUid) return existing
        // 账号切换：换库、清内存
        currentUid = uid
        byId = linkedMapOf()
        notes.value = emptyList()
        ready.value = false
        val fresh = NotesDb(context, uid)
        db = fresh
        return fresh
    }

    private fun persist(row: NoteRow) {
        // Storage errors are swallowed, so the in-memory row still updates for the session.
        try { dbp().putRow(row) } catch (e: Exception) {}
    }

    /** 启动：先从本地出笔记，再追平服务器。 */
    suspend fun init() {
        if (!cloud.loggedIn.value) return
        val store = dbp()
        val local = try { store.allRows() } catch (e: Exception) { emptyList() }
        synchronized(lock) {
            // associateBy keeps the last row when ids repeat.
            byId = LinkedHashMap(local.associateBy { row -> row.id })
            notes.value = local.filter { row -> !row.deleted }
        }
        ready.value = true
        // force skips the 10-second throttle and makes pull ignore the stored cursor.
        syncAll(true)
    }

    /** 拉取 + 刷脏一轮。互斥；force=false 且 10 秒内做过就跳过。 */
    suspend fun syncAll(force: Boolean = false) {
        if (!cloud.loggedIn.value) return
        val now = System.currentTimeMillis()
        // Example: a call at t=5s after a sync at t=0 returns without doing anything unless force
        // is true.
        if (!force && now - lastSyncAt < 10_000) return
        lastSyncAt = now
        syncMutex.withLock {
            syncing.value = true
            try {
                pull(force)
                // Pulling first lets server changes land before local dirty rows are pushed; the
                // lock order is always syncMutex and then flushMutex.
                flushMutex.withLock { flushOnce() }
                syncError.value = ""
            } catch (e: Exception) {
                // An exception from either pull or push ends up here; dirty rows keep their flag,
                // so the next round retries them.
                syncError.value = "同步没成，改动都在这台设备上，恢复网络后自动重试"
            } finally {
                syncing.value = false
            }
        }
    }

    private suspend fun pull(full: Boolean = false) {
        val store = dbp()
        // An empty cursor is passed on a full pull, so every listed server note is examined again.
        val cursor = if (full) "" else try { store.metaGet("cursor") } catch (e: Exception) { "" }
        val page = cloud.listNotes(cursor)
        for (server in page.notes) {
            val local = synchronized(lock) { byId[server.id] }
            if (server.deleted) {
                if (local != null && local.dirty) continue  // 本地有没推上的编辑，它赢
                try { store.delRow(server.id) } catch (e: Exception) {}
                dropMemory(server.id)
            } else {
                if (local != null && local.dirty) continue  // 本地脏版赢——不能把用户刚打的字擦掉
                val row = rowFromServer(server)
                if (local != null) {
                    // Only a strictly newer server stamp replaces a clean local row. Example:
                    // equal stamps are skipped, and an unparseable stamp counts as 0.
                    val serverAt = parseIso(server.updated_at) ?: 0L
                    val localAt = parseIso(local.updated_at) ?: 0L
                    if (serverAt <= localAt) continue
                }
                persist(row)
                upsertMemory(row)
            }
        }
        // The cursor is saved only when the server returns a non-empty value that differs from the
        // one sent.
        if (page.cursor.isNotEmpty() && page.cursor != cursor) {
            try { store.metaSet("cursor", page.cursor) } catch (e: Exception) {}
        }
    }

    /** 把本地脏改动推到服务器。 */
    suspend fun flush() {
        flushMutex.withLock {
            try { flushOnce() } catch (e: Exception) {
                syncError.value = "同步没成，改动都在这台设备上，恢复网络后自动重试"
            }
        }
    }

    /** 平台时钟偏差由 updated_at = max(客户端, 原值+1s) 兜底。 */
    private suspend fun flushOnce() {
        val store = dbp()
        // The dirty rows are copied under the lock; the network calls below run outside it.
        val dirty = synchronized(lock) { byId.values.filter { it.dirty } }
        for (snap in dirty) {
            // 每条推送前取实时行：若用户推送途中又改了，脏旗标以新字段为准
            val row = synchronized(lock) { byId[snap.id] } ?: continue
            if (!row.dirty) continue
            if (row.deleted) {
                // If deleteNote throws, the loop stops and the row stays dirty for a later retry.
                cloud.deleteNote(row.id)
                try { store.delRow(row.id) } catch (e: Exception) {}
                dropMemory(row.id)
                continue
            }
            val basisIso = row.client_updated_at
            val basis = parseIso(basisIso) ?: 0L
            // Example: client_updated_at 10:00:00 and updated_at 10:00:05 give serverBase
            // 10:00:06, and the stamp becomes 10:00:06.
            val serverBase = (parseIso(row.updated_at) ?: 0L) + 1000  // 原值+1s 兜底
            val stampIso = epochToIso(max(basis, serverBase))
            val saved = cloud.putNote(
                row.id,
                NotePut(
                    title = row.title,
                    content = row.content,
                    pinned = row.pinned,
                    `private` = row.`private`,
                    client_updated_at = stampIso
                )
            )
            val after = synchronized(lock) { byId[row.id] } ?: continue
            if (after.client_updated_at != basisIso || after.deleted) continue  // 推送过程中被改了，留给下轮
            // private is compared only when the server returned a value for it.
            val drifted = saved.content != row.content
                || saved.title != row.title
                || saved.pinned != row.pinned
                || (saved.`private` != null && saved.`private` != row.`private`)
            if (!drifted) {
                // The row matches what was sent, so it is replaced by the server copy, which
                // clears dirty.
                val synced = rowFromServer(saved)
                persist(synced)
                upsertMemory(synced)
            } else {
                // 服务器最终值与期望不符：只吸收服务器的 updated_at，行仍留脏等下轮再推
                val absorbed = after.copy(updated_at = saved.updated_at)
                synchronized(lock) { byId[row.id] = absorbed }
                persist(absorbed)
            }
        }
    }

    private fun scheduleFlush() {
        val timer = flushTimer
        // Edits made while a timer is pending share that timer; the 800ms count from the first
        // edit. Example: edits at 0 and 500ms are both pushed at about 800ms.
        if (timer != null && timer.isActive) return
        flushTimer = scope.launch {
            delay(800)
            flush()
        }
    }

    /** 新建一条空白笔记，立刻入表显示，并延后推送。 */
    fun createLocalNote(): NoteRow {
        // The note is dirty from the start, so the first flush creates it on the server through
        // putNote.
        val t = nowIso()
        val row = NoteRow(
            id = UUID.randomUUID().toString(), title = "", content = "",
            pinned = false, `private` = false, deleted = false,
            created_at = t, updated_at = t, client_updated_at = t, dirty = true
        )
        // The row is appended straight to the flow, so a new note shows at the end of the list.
        synchronized(lock) { byId[row.id] = row; notes.value = notes.value + row }
        persist(row)
        scheduleFlush()
        return row
    }

    /** 正文/标题/置顶/私密一变：刷新本地时钟、打脏、延后推送（800ms 后推）。 */
    fun touchNote(row: NoteRow) {
        // A deleted row is ignored, so an edit cannot bring a removed note back.
        if (row.deleted) return
        // Only the client clock and the dirty flag change here; updated_at keeps the server's last
        // value, which flushOnce uses as its +1s base.
        val next = row.copy(client_updated_at = nowIso(), dirty = true)
        synchronized(lock) { byId[row.id] = next }
        publish()
        persist(next)
        scheduleFlush()
    }

    /** 删除：本地立刻隐藏并打脏，推删成功后再删本地行；失败留脏等下轮重试。 */
    suspend fun removeLocalNote(id: String) {
        val row = synchronized(lock) { byId[id] } ?: return
        val next = row.copy(deleted = true, client_updated_at = nowIso(), dirty = true)
        synchronized(lock) { byId[id] = next }
        // The row is removed from the flow but stays in the map with deleted=true until the push
        // succeeds.
        notes.value = notes.value.filter { r -> r.id != id }
        persist(next)
        flush()
    }

    // ── 回收站 ──

    suspend fun loadTrash() {
        // A load that is already in progress makes later calls return at once.
        if (trashLoading.value) return
        trashLoading.value = true
        try {
            trashItems.value = cloud.listTrashedNotes()
            trashError.value = ""
        } catch (e: Exception) {
            trashError.value = e.message ?: "回收站拉取没成"
        } finally {
            trashLoading.value = false
        }
    }

    suspend fun restoreFromTrash(id: String) {
        // If the cloud call throws, the trash list is left as it was and the exception reaches the
        // caller.
        cloud.restoreTrashedNote(id)
        trashItems.value = trashItems.value.filter { n -> n.id != id }
        trashError.value = ""
        // A forced sync brings the restored note back into the main notes list.
        syncAll(true)
    }

    suspend fun purgeFromTrash(id: String) {
        cloud.purgeTrashedNote(id)
        trashItems.value = trashItems.value.filter { n -> n.id != id }
    }

    // ── 版本历史 ──

    suspend fun fetchNoteVersions(id: String): List<NoteVersionMeta> = cloud.listNoteVersions(id)

    suspend fun fetchNoteVersion(id: String, vid: Long): NoteVersion = cloud.getNoteVersion(id, vid)

    suspend fun revertNoteToVersion(id: String, vid: Long) {
        // Dirty edits are pushed first; otherwise the clean restored row written below would
        // replace them, and they would never reach the server.
        flush()
        val reverted = cloud.restoreNoteVersion(id, vid)
        val row = rowFromServer(reverted)
        persist(row)
        upsertMemory(row)
    }

    /** 关库、清内存、删本机数据库文件。 */
    fun wipeLocal() {
        try { db?.close() } catch (e: Exception) {}
        db = null
        currentUid = ""
        // The file name is built from the cloud's current user id.
        try { context.deleteDatabase("baton-notes-${cloud.currentUserId()}") } catch (e: Exception) {}
        byId = linkedMapOf()
        notes.value = emptyList()
        ready.value = false
    }
}
