/*
 * Pops a session's first queued message and sends it to the agent under one shared Mutex. The
 * shortened queue is saved and version bumped before sending; if sending throws, the message
 * returns to the front, version bumps again, and the exception propagates.
 */
package com.veldetec.baton.core.tasks

import com.veldetec.baton.StudioApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object QueueFlusher {
    val mutex = Mutex()

    // 版本号：队列每次变更后递增
    val version = MutableStateFlow(0)

    // 用 Mutex 保证队列读写互斥
    suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock { block() }

    suspend fun flushIfNeeded(sid: String) {
        if (sid.isEmpty()) return
        val c = StudioApp.container
        mutex.withLock {
            val queue = c.taskQueue.load(sid).toMutableList()
            // An empty queue returns from inside withLock, which still releases the mutex.
            if (queue.isEmpty()) return
            val msg = queue.removeAt(0)
            // 先提交移除，再发送。失败则回滚（重新入队头部）
            c.taskQueue.save(sid, queue.toList())
            version.value++
            try {
                c.stafd.sendAgent(sid, msg.text, msg.imgs)
            } catch (e: Exception) {
                val current = c.taskQueue.load(sid).toMutableList()
                current.add(0, msg)
                c.taskQueue.save(sid, current.toList())
                version.value++
                throw e
            }
        }
    }
}
