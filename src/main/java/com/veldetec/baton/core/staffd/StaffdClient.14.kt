package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.ExecResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// The members below send the cancel and confirm requests for executions and monitors and
// manage recurring tasks, turning each server reply into a result.
// Members used here but declared elsewhere in the class:
//   private suspend fun sreq(path: String, method: String, body: String? (has a default)): Response
//   private suspend fun sjson(res: Response): JsonObject?
//   private fun stafdError(status: Int): String
//   fun JsonObject.str(key: String): String?
//   private fun execResult(o: JsonObject): ExecResult
class StaffdClient {
    // ---- execution ----

    suspend fun cancelExec(execId: String): ExecResult {
        // The id is URL-encoded so a '/' cannot split the path.
        val res = sreq("/exec/email/${CloudClient.urlEnc(execId)}/cancel", "POST")
        val st = res.code
        // Without a JSON body the error comes from the HTTP status alone. A parsed body goes to
        // execResult whatever the status.
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    suspend fun confirmMonitor(monitorId: String): ExecResult {
        val res = sreq("/exec/monitor/${CloudClient.urlEnc(monitorId)}/confirm", "POST")
        val st = res.code
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    suspend fun cancelMonitor(monitorId: String): ExecResult {
        val res = sreq("/exec/monitor/${CloudClient.urlEnc(monitorId)}/cancel", "POST")
        val st = res.code
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    // ---- recurring ----

    /** Creates a recurring task from a session id; returns the new task id. */
    suspend fun recurringFromSession(sid: String, intervalSecs: Long): Result<String> = runCatching {
        val body = buildJsonObject { put("interval_secs", JsonPrimitive(intervalSecs)) }.toString()
        val res = sreq(
            "/recurring/from-session/${CloudClient.urlEnc(sid)}", "POST", body
        )
        val j = sjson(res) ?: error(stafdError(res.code))
        // Success needs "ok" to read "true". Otherwise the server's "error" text, or a
        // status-based message when it is absent, is thrown and becomes a failed Result.
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
        // A missing task object or id still gives a successful Result, with an empty string as the
        // id.
        val taskObj = j["task"]
        (taskObj as? JsonObject)?.str("id") ?: ""
    }

    /** Lists recurring tasks (summary objects). */
    suspend fun listRecurring(): Result<List<JsonObject>> = runCatching {
        val res = sreq("/recurring", "GET")
        val j = sjson(res) ?: error(stafdError(res.code))
        // Past this check, a missing "tasks" array gives an empty list, and entries that are not
        // objects are dropped.
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
        (j["tasks"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    }

    /** Pauses (resume=false) or resumes a recurring task. */
    suspend fun recurringSetEnabled(id: String, resume: Boolean): Result<Unit> = runCatching {
        // For example, resume=true posts to /recurring/<id>/resume.
        val op = if (resume) "resume" else "pause"
        val res = sreq("/recurring/${CloudClient.urlEnc(id)}/$op", "POST")
        val j = sjson(res) ?: error(stafdError(res.code))
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
    }

}
