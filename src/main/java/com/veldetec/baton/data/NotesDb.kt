/*
 * Keeps note rows and string key-value settings in a per-user SQLite database that gets two tables
 * when first created. putRow and metaSet upsert by primary key, delRow removes a row outright, and
 * allRows and metaGet read the data back. NoteRow booleans are written as 0 or 1 integers, and any
 * nonzero value reads back as true.
 */
package com.veldetec.baton.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// One database file per user id.
class NotesDb(context: Context, uid: String) : SQLiteOpenHelper(context, "baton-notes-$uid", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // allRows reads these columns by position, so adding or reordering columns must be matched
        // there; the private flag is stored under priv.
        db.execSQL("CREATE TABLE rows (id TEXT PRIMARY KEY NOT NULL,title TEXT NOT NULL DEFAULT '',content TEXT NOT NULL DEFAULT '',pinned INTEGER NOT NULL DEFAULT 0,priv INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL DEFAULT '',updated_at TEXT NOT NULL DEFAULT '',client_updated_at TEXT NOT NULL DEFAULT '',dirty INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY NOT NULL, v TEXT NOT NULL DEFAULT '')")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun putRow(r: NoteRow) {
        val cv = ContentValues().apply {
            put("id", r.id); put("title", r.title); put("content", r.content)
            put("pinned", if (r.pinned) 1 else 0); put("priv", if (r.private) 1 else 0)
            put("deleted", if (r.deleted) 1 else 0)
            put("created_at", r.created_at); put("updated_at", r.updated_at)
            put("client_updated_at", r.client_updated_at); put("dirty", if (r.dirty) 1 else 0)
        }
        // Replacing on conflict makes this an upsert: a row with an existing id overwrites every
        // column of the old one.
        writableDatabase.insertWithOnConflict("rows", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun delRow(id: String) { writableDatabase.delete("rows", "id=?", arrayOf(id)) }
    fun allRows(): List<NoteRow> {
        val out = mutableListOf<NoteRow>()
        // Reads by position, so indexes 0 to 9 follow the CREATE TABLE column order.
        readableDatabase.rawQuery("SELECT * FROM rows", null).use { c ->
            while (c.moveToNext()) {
                out.add(NoteRow(c.getString(0), c.getString(1), c.getString(2),
                    c.getInt(3) != 0, c.getInt(4) != 0, c.getInt(5) != 0,
                    c.getString(6), c.getString(7), c.getString(8), c.getInt(9) != 0))
            }
        }
        return out
    }
    // Returns "" when the key is not stored.
    fun metaGet(key: String): String =
        readableDatabase.rawQuery("SELECT v FROM meta WHERE k=?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else ""
        }
    fun metaSet(key: String, value: String) {
        val cv = ContentValues().apply { put("k", key); put("v", value) }
        // A repeated key replaces its value.
        writableDatabase.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
