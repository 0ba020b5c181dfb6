package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

class ChatRepository(private val scope: CoroutineScope) {

    /** A serializable monitor entry with its scope, kinds, interval, channels and status. */
    @Serializable
    data class MonitorCard(
        val id: String,
        val name: String,
        val scope: List<String> = emptyList(),
        val kinds: List<String> = emptyList(),
        val mins: Int = 30,
        /** The named channels attached to the monitor. Defaults empty so this is
         * wire-compatible when the field is absent. */
        val channels: List<MonitorChannel> = emptyList(),
        val status: String,
        val note: String? = null
    )

    companion object {
        /**
         * Bucket a session timestamp (seconds) into a group (0 today · 1 past
         * week · 2 older).
         */
        fun sessionGroup(sec: Long): Int {
            val ts = sec * 1000
            // Midnight in the device's zone, so groups follow the local calendar day.
            val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Six days before today's midnight, so group 1 covers the six calendar days before
            // today; on a Friday it reaches back to Saturday's midnight.
            val startOfWeek = startOfToday - 6L * 86_400_000
            // Newest boundary is checked first, and future timestamps land in group 0.
            return when {
                ts >= startOfToday -> 0
                ts >= startOfWeek -> 1
                else -> 2
            }
        }
    }

}
