package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

// ChatRepository: a companion helper that groups a timestamp by how many days old it is, and the
// serializable MonitorChannel data model nested inside it.
class ChatRepository(private val db: BatonDatabase, private val api: BatonApi) {

    val sessions: Flow<List<SessionEntity>> = db.sessions().all()

    companion object {
        // 0 = today, 1 = within the previous six days, 2 = older
        fun sessionGroup(epochSec: Long): Int {
            val zone = ZoneId.systemDefault()
            // Today's local midnight in the system zone, as epoch milliseconds.
            val today = LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
            val day = 24L * 3600 * 1000
            // Seconds become milliseconds to match the midnight instant; future timestamps also
            // count as today.
            val t = epochSec * 1000
            return when {
                t >= today -> 0
                // Uses fixed 24-hour days, so across a daylight-saving change this cutoff shifts
                // an hour from local midnight.
                t >= today - 6 * day -> 1
                else -> 2
            }
        }
    }
}
