/*
 * Sorts an epoch-seconds timestamp into an age bucket measured from local midnight of the current
 * day, using a static companion helper on an injected singleton.
 */
package com.veldetec.baton.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val ctx: Context,
) {
    companion object {
        /** 0 = today, 1 = within the previous six days, 2 = older. */
        fun sessionGroup(sec: Long): Int {
            // Input is in seconds, while the boundaries are in epoch milliseconds.
            val ts = sec * 1000
            val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
            // Local midnight minus six days; a timestamp one millisecond before midnight of the
            // current day falls into group 1.
            val week6Start = todayStart - 6 * 86_400_000L
            return when {
                ts >= todayStart -> 0
                ts >= week6Start -> 1
                else -> 2
            }
        }
    }

}
