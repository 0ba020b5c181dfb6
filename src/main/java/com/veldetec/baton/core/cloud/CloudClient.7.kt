package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder

class CloudClient {
    companion object {
        /**
         * Form encoding: a space becomes "+" and "/" becomes "%2F", so an id always stays one path
         * segment.
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    suspend fun deleteNote(id: String): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}", method = "DELETE")
        cj(res, CloudNote.serializer())
    }

    suspend fun listNoteVersions(id: String): List<NoteVersionMeta> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions")
        cj(res, NoteVersionsData.serializer()).versions
    }

    suspend fun getNoteVersion(id: String, vid: Long): NoteVersion = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions/$vid")
        cj(res, NoteVersion.serializer())
    }

    suspend fun restoreNoteVersion(id: String, vid: Long): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions/$vid/restore", method = "POST")
        cj(res, CloudNote.serializer())
    }

    suspend fun listTrashedNotes(): List<CloudNote> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/trash")
        cj(res, NotesPage.serializer()).notes
    }

    suspend fun restoreTrashedNote(id: String): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/restore", method = "POST")
        cj(res, CloudNote.serializer())
    }

    /**
     * Unlike the restore calls, this yields only the purged note's id, not the note.
     */
    suspend fun purgeTrashedNote(id: String): String = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/purge", method = "DELETE")
        cj(res, NoteIdData.serializer()).id
    }

    /**
     * The status list is encoded whole, so its commas go out as "%2C"; the default asks for active
     * and pending memories together.
     */
    suspend fun listYuanMemories(status: String = "active,pending"): List<YuanMemory> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory?status=${urlEnc(status)}")
        cj(res, MemoriesData.serializer()).memories
    }
}
