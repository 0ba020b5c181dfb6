package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

class ChatRepository {

    @Serializable
    data class ExecCard(val id: String, val to: String, val subject: String, val body: String, val status: String, val note: String? = null)

    @Serializable
    data class ChatSnap(val sid: String = "", val lastSeq: Long = 0, val msgs: List<ChatMsg> = emptyList())

    private var lastSeq: Long = 0
    val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
    private var sid: String = ""

    companion object {
        /** 按消息时间（秒）落入今日 / 近一周 / 更早的桶 */
        fun sessionGroup(sec: Long): Int {
            val startToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Go back six days from today's midnight, so bucket 1 plus today covers seven calendar
            // days (6 × 86400 × 1000 = 518,400,000 ms).
            val weekAgo = startToday - 6 * 86400 * 1000L
            // The input is in seconds, but both bounds are epoch milliseconds.
            val msgMs = sec * 1000
            return when {
                msgMs >= startToday -> 0
                msgMs >= weekAgo -> 1
                else -> 2
            }
        }
    }
}
