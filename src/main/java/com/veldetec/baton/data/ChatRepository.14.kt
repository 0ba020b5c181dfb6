package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

class ChatRepository {

    private lateinit var sid: String
    private var lastSeq: Long = 0L
    val msgs: MutableStateFlow<List<ChatMsg>> = MutableStateFlow(emptyList())

    @Serializable private data class PersistSnap(val sid: String, val lastSeq: Long, val msgs: List<PersistImg>)

    companion object {
        /** Bucket a message for session-list grouping: 0 = 今天, 1 = 近 6 天, 2 = 更早. */
        fun sessionGroup(sec: Long): Int {
            val ms = sec * 1000L
            // This is midnight in the device's current zone, recomputed on each call.
            val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Six fixed 24-hour spans before today's midnight, so group 1 covers the six previous
            // days.
            val recentStart = startOfToday - 6L * 24 * 60 * 60 * 1000  // 往前 6 天 = 一周内
            return when {
                // Checked newest first, so swapping these branches would put today's messages in
                // group 1. Future timestamps also land here.
                ms >= startOfToday -> 0
                ms >= recentStart -> 1
                else -> 2
            }
        }
    }

    /** 本机保留的一条会话。 */
    data class SessionMeta(
        val id: String, val goal: String, val state: String,
        val updatedAt: Long, val createdAt: Long,
    )

    /** 会话卡片的 4 要素。 */
    @Serializable
    data class TaskCard(val sessionId: String, val projectId: String, val projectName: String, val title: String)

}
