/*
 * Stores, per sid, the millisecond time a task card was cleared from the list, in userState kind
 * task.clear.
 */
package com.veldetec.baton.core.tasks

// 任务卡「从列表清除」决定:task.clear,key=sid,value=clearedAt 毫秒。
// 分桶时 clearedAt >= updatedAt → 不入变更桶。
class TaskClearStore(private val userState: UserStateStore) {

    fun load(sid: String): Long {
        if (sid.isEmpty()) return 0
        return userState.num(KIND, sid)
    }

    fun save(sid: String, atMs: Long) {
        // Zero or negative times are skipped, so 0 keeps meaning "not cleared" for isCleared.
        if (sid.isEmpty() || atMs <= 0) return
        userState.put(KIND, sid, atMs.toString(), atMs)
    }

    fun clear(sid: String) {
        if (sid.isEmpty()) return
        // Overwrites with an empty value instead of a time.
        userState.put(KIND, sid, "")
    }

    private companion object { const val KIND = "task.clear" }
}
