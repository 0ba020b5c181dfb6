/*
 * Keeps a session's event stream open and reconnects with backoff; a caller retires an older loop
 * by changing streamGen.
 */
package com.veldetec.baton.data

import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

// 会话事件流：只有 gen 仍是最新的 streamGen 时才处理事件，旧连接自行退出。
// 断线后只要还 busy 就重连，间隔从 2s 起翻倍，最多 10s；连接维持满 30s 后间隔重置为 2s。
internal suspend fun ChatRepository.openStream(
    scope: kotlinx.coroutines.CoroutineScope,
    gen: Int,
    curSid: String
) {
    var reconnectDelay = 2_000L
    while (scope.isActive && gen == streamGen) {
        val startedAt = System.currentTimeMillis()
        try {
            // The generation check inside the callback drops events still arriving on an old
            // connection after a newer stream has started.
            staffd.streamSessionEvents(curSid) { if (gen == streamGen) onEvent(it) }
        } catch (e: Exception) {
            // Cancellation is rethrown so the scope can stop the loop; any other error falls
            // through to the reconnect logic.
            if (e is CancellationException) throw e
        }
        if (System.currentTimeMillis() - startedAt >= 30_000) reconnectDelay = 2_000L  // 连了长了，重置
        if (!busy.value) break
        kotlinx.coroutines.delay(reconnectDelay)
        // Successive waits run 2s, 4s, 8s, then 10s thereafter.
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(10_000L)
    }
}
