/*
 * Keeps each sid's queued messages as one JSON list under studio-task-queue-{sid} in the key-value
 * store. Save replaces the whole list.
 */
package com.veldetec.baton.core.tasks

import com.veldetec.baton.core.store.KvStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// 暂存队列持久化:studio-task-queue-{sid}(JSON [QueuedMsg])。
class TaskQueueStore(private val kv: KvStore) {
    private val json = Json { ignoreUnknownKeys = true }
    private fun key(sid: String) = "studio-task-queue-$sid"

    fun load(sid: String): List<QueuedMsg> =
        runCatching {
            // A missing key gives an empty list. Undecodable JSON is caught by runCatching and
            // also gives an empty list.
            kv.getString(key(sid))?.let {
                json.decodeFromString(ListSerializer(QueuedMsg.serializer()), it)
            }
        }.getOrNull() ?: emptyList()

    fun save(sid: String, q: List<QueuedMsg>) {
        // Encode or write failures are swallowed, so the caller gets no signal.
        runCatching { kv.putString(key(sid), json.encodeToString(ListSerializer(QueuedMsg.serializer()), q)) }
    }
}
