/*
 * Keeps task templates as JSON rows of one user-state kind, keyed by template id. Saves overwrite
 * the row, delete blanks it, and list skips rows that fail to decode or lack an id.
 */
package com.veldetec.baton.core.tasks

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 작업 템플릿 CRUD (UserStateStore `task.tpl` kind). */
class TaskTplStore(private val userState: UserStateStore) {
    /**
     * Tolerates extra keys on read and writes every field, defaults included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun list(uid: String): List<TaskTpl> =
        userState.rows(KIND)
            .mapNotNull { (_, v) -> runCatching { json.decodeFromString<TaskTpl>(v) }.getOrNull() }
            .filter { it.id.isNotEmpty() }
            .sortedByDescending { if (it.lastRunAt > 0) it.lastRunAt else it.createdAt }

    fun save(uid: String, tpl: TaskTpl) {
        if (tpl.id.isEmpty()) return
        userState.put(KIND, tpl.id, json.encodeToString(tpl))
    }

    fun delete(uid: String, id: String) {
        if (id.isEmpty()) return
        userState.put(KIND, id, "")
    }

    fun touchRun(uid: String, tplId: String, elapsedSec: Long) {
        if (uid.isEmpty() || tplId.isEmpty() || elapsedSec <= 0) return
        val cur = userState.raw(KIND, tplId)
        // A blanked (deleted) row is not recreated.
        if (cur.isEmpty()) return
        val tpl = runCatching { json.decodeFromString<TaskTpl>(cur) }.getOrNull() ?: return
        userState.put(KIND, tplId, json.encodeToString(tpl.copy(lastRunSec = elapsedSec,
            lastRunAt = System.currentTimeMillis())))
    }

    /**
     * Base-36 millisecond time followed by a base-36 random number up to 999999.
     */
    fun newId(): String =
        "${System.currentTimeMillis().toString(36)}${(0..999999).random().toString(36)}"

    private companion object { const val KIND = "task.tpl" }
}
