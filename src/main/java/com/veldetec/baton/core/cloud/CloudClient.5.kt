package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CloudClient {
    companion object {
        /**
         * Form encoding turns "a b/c" into "a+b%2Fc", so a slash inside an id stays within one
         * path segment.
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    // ── Monitors ───────────────────────────────────────────────────────────────
    suspend fun listMonitors() = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors"),
            MonitorsData.serializer()
        ).monitors
    }

    suspend fun listMonitorEvents(id: String) = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}/events"),
            MonitorEventsData.serializer()
        ).events
    }

    /**
     * Building the body through JsonObject escapes any quotes or backslashes in status.
     */
    suspend fun patchMonitor(id: String, status: String) = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}",
                method = "PATCH",
                body = JsonObject(mapOf("status" to JsonPrimitive(status))).toString()
            ),
            CloudMonitor.serializer()
        )
    }

    suspend fun deleteMonitor(id: String) = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}", method = "DELETE"),
            CloudMonitor.serializer()
        )
    }

    // ── Archives ────────────────────────────────────────────────────────────────
    suspend fun listArchives(date: String? = null): Pair<CloudDigest?, List<CloudDigest>> {
        // A null date sends no query string at all.
        val qs = date?.let { "?date=${urlEnc(it)}" } ?: ""
        val data = guard {
            cj(
                creq("${Conf.motuoUrl}/api/v1/digest/archives$qs"),
                ArchivesData.serializer()
            )
        }
        // If the response has no archives list, the single archive becomes a one-item list; with
        // neither present, the list is empty.
        val list = data.archives ?: listOfNotNull(data.archive)
        return data.archive to list
    }

    suspend fun getArchive(id: String): Pair<CloudDigest?, List<CloudDigestItem>> {
        val data = guard {
            cj(
                creq("${Conf.motuoUrl}/api/v1/digest/archives/${urlEnc(id)}"),
                ArchiveFullData.serializer()
            )
        }
        return data.archive to data.items
    }
}
