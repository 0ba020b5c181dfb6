package com.veldetec.baton.data

import android.content.Context
import kotlinx.serialization.Serializable
import java.time.LocalDate
import java.time.ZoneId

class ChatRepository(private val ctx: Context) {
    companion object {
        /** 时间分组：0=今天 1=近 6 天内 2=更早 */
        fun sessionGroup(sec: Long): Int {
            // Input is epoch seconds, scaled to milliseconds to compare with toEpochMilli.
            val ms = sec * 1000
            // Start of today in the device time zone, so groups shift at local midnight.
            val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Six fixed 24-hour spans back from that midnight.
            val weekAgo = today - 6L * 86_400_000L
            return if (ms >= today) 0 else if (ms >= weekAgo) 1 else 2
        }
    }

    /**
     * 聊天消息，可附带图片以及执行、监控、命中、任务、习惯卡片。
     */
    @Serializable data class ChatMsg(
        val role: String, val text: String, val ts: Long,
        val bad: Boolean = false, val image: String? = null,
        val exec: ExecCard? = null, val monitor: MonitorCard? = null,
        val hit: MonitorHit? = null, val task: TaskCard? = null, val habit: HabitCard? = null,
        val pending: Boolean = false,
    )
}
