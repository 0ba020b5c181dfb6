package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

class ChatRepository {
    data class PendingCard(val id: String, val isMonitor: Boolean)

    /** 세션 날짜 그룹 키: 0=오늘, 1=최근 6일, 2=그 이전. sec=초 단위 타임스탬프. */
    companion object {
        fun sessionGroup(sec: Long): Int {
            // Seconds become milliseconds to match toEpochMilli; the day starts at local midnight.
            val ts = sec * 1000; val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Six 24-hour days before today's midnight, so today plus group 1 cover seven days;
            // yesterday noon gives 1.
            val recentStart = todayStart - 6L * 24 * 60 * 60 * 1000
            return when {
                ts >= todayStart -> 0
                ts >= recentStart -> 1
                else -> 2
            }
        }
    }

    // 모니터 결과 항목.
    @Serializable
    data class MonitorHit(
        val fp: String, val taskName: String, val kindLabel: String, val exchange: String,
        val title: String, val url: String, val published: String, val snippet: String,
        val sourceName: String
    )

}
