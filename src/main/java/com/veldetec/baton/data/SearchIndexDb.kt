/*
 * Keeps a per-account SQLite index of sessions and their messages for local keyword search.
 * Callers write batches with putSessions and putMsgs, which replace rows that share a key, and
 * remove data with clearMsgs, dropSession and pruneSessions. staleSids compares incoming rows with
 * the stored updated_at and with whether any messages exist, to pick the sessions whose messages
 * need fetching again. staleSids must run before putSessions for the same rows, because once a row
 * is written its local and remote times are equal and only the message check is left. Every method
 * catches its own exceptions, so a failure shows up as a no-op, an empty result, false, or every
 * id.
 */
package com.veldetec.baton.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The uid is part of the file name, so each account opens its own database file at schema version
 * 1.
 */
class SearchIndexDb(context: Context, uid: String) :
    // name 外挂 uid —— 换账号会自动读新 db。
    SQLiteOpenHelper(context, "baton-search-$uid", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE sessions (
                id TEXT PRIMARY KEY NOT NULL,
                goal TEXT NOT NULL DEFAULT '',
                state TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // The key (sid, role, ts) means two messages in one session with the same role and
        // timestamp share one row, and the later write wins.
        db.execSQL("""
            CREATE TABLE msgs (
                sid TEXT NOT NULL,
                role TEXT NOT NULL,
                text TEXT NOT NULL DEFAULT '',
                ts INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(sid, role, ts)
            )
        """.trimIndent())
        // Serves the per-sid deletes and the existence checks that filter on sid alone.
        db.execSQL("CREATE INDEX msgs_sid ON msgs(sid)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // v1 即目前 schema，无需迁移。
    }

    /**
     * 把 session rows 批量写入索引 —— 已存在同 id 的行直接替换。
     * 用事务保整个批次原子。
     */
    fun putSessions(list: List<SessionIdxRow>) {
        // An empty batch returns before a writable database is opened.
        if (list.isEmpty()) return
        try {
            val s = writableDatabase
            s.beginTransaction()
            try {
                // The statement is compiled once and rebound for each row.
                s.compileStatement(
                    "INSERT OR REPLACE INTO sessions (id, goal, state, updated_at, created_at) VALUES (?, ?, ?, ?, ?)"
                ).use { stmt ->
                    for (r in list) {
                        stmt.bindString(1, r.id); stmt.bindString(2, r.goal); stmt.bindString(3, r.state)
                        stmt.bindLong(4, r.updatedAt); stmt.bindLong(5, r.createdAt)
                        stmt.execute()
                    }
                }
                // If any row throws, this line is skipped, endTransaction rolls back the whole
                // batch, and the outer catch swallows the error.
                s.setTransactionSuccessful()
            } finally { s.endTransaction() }
        } catch (_: Exception) {}
    }

    /**
     * 把消息行批量写入索引 —— 同 (sid, role, ts) 的行直接替换。
     */
    fun putMsgs(rows: List<MsgIdxRow>) {
        // An empty batch returns before a writable database is opened.
        if (rows.isEmpty()) return
        try {
            val s = writableDatabase
            s.beginTransaction()
            try {
                s.compileStatement(
                    "INSERT OR REPLACE INTO msgs (sid, role, text, ts) VALUES (?, ?, ?, ?)"
                ).use { stmt ->
                    for (r in rows) {
                        stmt.bindString(1, r.sid); stmt.bindString(2, r.role)
                        stmt.bindString(3, r.text); stmt.bindLong(4, r.ts)
                        stmt.execute()
                    }
                }
                // Without this call the whole batch is rolled back.
                s.setTransactionSuccessful()
            } finally { s.endTransaction() }
        } catch (_: Exception) {}
    }

    /** 删掉某 sid 下的全部消息索引。 */
    fun clearMsgs(sid: String) {
        try { writableDatabase.delete("msgs", "sid=?", arrayOf(sid)) } catch (_: Exception) {}
    }

    /** 从索引里删一个会话及其消息。 */
    fun dropSession(sid: String) {
        try {
            val s = writableDatabase
            // Messages are deleted before the session row, and the two deletes are not wrapped in
            // a transaction.
            s.delete("msgs", "sid=?", arrayOf(sid))
            s.delete("sessions", "id=?", arrayOf(sid))
        } catch (_: Exception) {}
    }

    /** 清掉不在 keepIds 里的 session 行及其消息。 */
    fun pruneSessions(keepIds: List<String>) {
        // A set gives constant-time membership checks, and an empty keepIds removes every session.
        val keepSet = keepIds.toSet()
        try {
            val s = writableDatabase
            val ids = mutableListOf<String>()
            // All ids are read before anything is deleted, so the cursor is closed before rows
            // change. Messages whose sid has no session row are never seen here.
            s.rawQuery("SELECT id FROM sessions", null).use { c ->
                while (c.moveToNext()) ids += c.getString(0)
            }
            for (sid in ids) {
                if (sid !in keepSet) {
                    s.delete("msgs", "sid=?", arrayOf(sid))
                    s.delete("sessions", "id=?", arrayOf(sid))
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * 判定哪些 rows 需要重拉消息。
     *
     * 规则：本地 msgs 空 / 本地 updatedAt < 远端 updatedAt → 需要 refetch；
     *       本地已有 msgs 且 updatedAt >= 远端 → 视作新鲜，跳过。
     */
    fun staleSids(rows: List<SessionIdxRow>): List<String> {
        return try {
            val s = readableDatabase
            rows.filter { row ->
                val hasMsgs = s.rawQuery("SELECT 1 FROM msgs WHERE sid=? LIMIT 1", arrayOf(row.id))
                    .use { it.moveToFirst() }
                // A missing session row gives -1, so any non-negative remote time counts as newer.
                // For example, local 100 and remote 100 with messages present is fresh, while
                // remote 150 is stale.
                val localUpdatedAt = s.rawQuery("SELECT updated_at FROM sessions WHERE id=?", arrayOf(row.id))
                    .use { if (it.moveToFirst()) it.getLong(0) else -1L }
                !hasMsgs || row.updatedAt > localUpdatedAt
            }.map { it.id }
        } catch (_: Exception) {
            rows.map { it.id } // 出错保守：全部触发 refetch
        }
    }

    /** sid 是否已有本地消息。 */
    fun hasMsgs(sid: String): Boolean {
        return try {
            readableDatabase.rawQuery("SELECT 1 FROM msgs WHERE sid = ? LIMIT 1", arrayOf(sid))
                .use { it.moveToFirst() }
        } catch (_: Exception) { false }
    }

    /** 查会话标题 —— LIKE 扫 sessions.goal。hitLimit = 最大返回条数。 */
    fun searchSessions(kw: String, hitLimit: Int): List<SessionIdxRow> {
        // An empty keyword returns nothing instead of matching every row.
        if (kw.isEmpty()) return emptyList()
        return try {
            val s = readableDatabase
            // For example, "50%" becomes "%50\%%", which matches the literal percent sign.
            val like = "%${escapeLike(kw)}%"
            s.rawQuery(
                "SELECT id, goal, state, updated_at, created_at FROM sessions " +
                        "WHERE goal LIKE ? ESCAPE '\\' ORDER BY updated_at DESC LIMIT ?",
                arrayOf(like, hitLimit.toString())
            ).use { c ->
                val out = mutableListOf<SessionIdxRow>()
                while (c.moveToNext()) {
                    out.add(SessionIdxRow(
                        id = c.getString(0),
                        goal = c.getString(1) ?: "",
                        state = c.getString(2) ?: "",
                        updatedAt = c.getLong(3),
                        createdAt = c.getLong(4),
                    ))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    /** 查消息 —— LIKE 扫 msgs.text，每个 session 取最新命中的一条并附 snippet。 */
    fun searchMsgs(kw: String, hitLimit: Int): List<SearchHit> {
        if (kw.isEmpty()) return emptyList()
        return try {
            val s = readableDatabase
            val like = "%${escapeLike(kw)}%"
            // 同一 session 命中多条消息只取最新一条。
            //   join sessions 抓 goal —— sessions 表没有 → goal 为空串。
            s.rawQuery(
                "SELECT m.sid, COALESCE(s.goal,''), m.role, m.text, COALESCE(s.updated_at, m.ts) " +
                        "FROM msgs m " +
                        "JOIN (SELECT sid, MAX(ts) AS mts FROM msgs WHERE text LIKE ? ESCAPE '\\' GROUP BY sid) h " +
                        "  ON h.sid = m.sid AND h.mts = m.ts " +
                        "LEFT JOIN sessions s ON s.id = m.sid " +
                        "ORDER BY COALESCE(s.updated_at, m.ts) DESC LIMIT ?",
                arrayOf(like, hitLimit.toString())
            ).use { c ->
                val out = mutableListOf<SearchHit>()
                while (c.moveToNext()) {
                    val text = c.getString(3) ?: ""
                    // snippet = 命中词前 24 字 + 命中词 + 后 36 字，截断处加省略号。
                    //   找不到命中词时：fallback 固定 60 前缀。
                    val lower = text.lowercase(); val kwLower = kw.lowercase()
                    val idx = lower.indexOf(kwLower)
                    // When indexOf misses, even though LIKE matched, the snippet falls back to the
                    // first 60 characters.
                    val snippet = if (idx < 0) text.take(60) else {
                        // For example, a 100-character text with a 3-character keyword at 40 gives
                        // a=16 and b=79, so the snippet gets an ellipsis at both ends.
                        val a = maxOf(0, idx - 24); val b = minOf(text.length, idx + kw.length + 36)
                        val pre = if (a > 0) "…" else ""; val suf = if (b < text.length) "…" else ""
                        pre + text.substring(a, b) + suf
                    }
                    out.add(SearchHit(
                        sid = c.getString(0),
                        goal = c.getString(1) ?: "",
                        role = c.getString(2) ?: "",
                        snippet = snippet,
                        updatedAt = c.getLong(4),
                    ))
                }
                // The subquery can return several rows for one sid when different roles share the
                // latest ts. distinctBy keeps the first of these, in the query's order.
                out.distinctBy { it.sid }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Backslashes are escaped first, so the backslashes added for % and _ are not doubled. For
     * example, "a_b" becomes "a\_b".
     */
    companion object {
        /** LIKE 通配符转义 —— 用户输入里的 % / _ 要按字面，不是通配。 */
        fun escapeLike(s: String): String =
            s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    }
}
