/*
 * Keeps one TaskAcc per sid as JSON in userState under kind task.acc. Save overwrites the record
 * and load decodes it back.
 */
package com.veldetec.baton.core.tasks

import kotlinx.serialization.json.Json

// follow-up 状态持久:task.acc,key=sid。覆盖写(非队列)。
class TaskAccStore(private val userState: UserStateStore) {
    /**
     * encodeDefaults writes zero and empty fields too. ignoreUnknownKeys lets records with extra
     * keys still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun load(sid: String): TaskAcc? {
        if (sid.isEmpty()) return null
        val raw = userState.raw(KIND, sid); if (raw.isEmpty()) return null
        // Corrupt JSON gives null, the same as a missing record.
        return runCatching { json.decodeFromString(TaskAcc.serializer(), raw) }.getOrNull()
    }

    fun save(sid: String, acc: TaskAcc) {
        if (sid.isEmpty()) return
        userState.put(KIND, sid, json.encodeToString(TaskAcc.serializer(), acc))
    }

    private companion object { const val KIND = "task.acc" }
}
