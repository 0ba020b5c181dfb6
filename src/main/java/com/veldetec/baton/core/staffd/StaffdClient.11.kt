package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.net.executeSuspended
import com.veldetec.baton.core.net.readSseStreamCancellable
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class StaffdClient(
    private val cloud: CloudClient,
    val json: Json,
    // Client for the session event stream.
    private val streamHttp: OkHttpClient,
) {
    /** POST /sessions/<sid>/chat — kick off a turn. */
    suspend fun sendAgent(sid: String, text: String, images: List<String>? = null) {
        val body = json.encodeToString(
            SendChatBody.serializer(),
            SendChatBody(text, images = images?.ifEmpty { null }),
        )
        sreqSafe(
            "/sessions/${CloudClient.urlEnc(sid)}/chat",
            "POST", body,
        ).use { r ->
            if (!r.isSuccessful) {
                // Prefer the server's "error" field; fall back to a status-based message.
                val msg = runCatching { r.body?.string() }.getOrNull()
                    ?.let { raw -> runCatching { json.parseToJsonElement(raw).jsonObject.str("error") }.getOrNull() }
                    ?: stafdError(r.code)
                throw Exception(msg)
            }
        }
    }

    /** POST /sessions/<sid>/stop */
    suspend fun stopAgent(sid: String) {
        sreq("/sessions/${CloudClient.urlEnc(sid)}/stop", "POST", "{}")
            .use { r ->
                if (!r.isSuccessful) {
                    // Prefer the server's "error" field; fall back to a status-based message.
                    val msg = runCatching { r.body?.string() }.getOrNull()
                        ?.let { raw -> runCatching { json.parseToJsonElement(raw).jsonObject.str("error") }.getOrNull() }
                        ?: stafdError(r.code)
                    throw Exception(msg)
                }
            }
    }

    // ── SSE event stream ───────────────────────────────────────────────

    /**
     * Streams the session's SSE events as parsed [StaffdEvent]s; frames that
     * don't parse are skipped. On a 401 the cloud client is asked to recover
     * once before the request is retried.
     */
    suspend fun streamSessionEvents(sid: String, onEvent: (StaffdEvent) -> Unit) {
        var call = eventsCall(sid)
        // Without a bearer the request is never sent, and the result takes the same 401 path so
        // recovery still gets a chance.
        var resp = if (cloud.bearer() != null) call.executeSuspended() else unsigned401()
        if (resp.code == 401) {
            // Closing here frees the connection before the retry or the throw.
            resp.close()
            if (cloud.tryRecover()) {
                // A fresh call is needed because an OkHttp Call runs only once, and eventsCall
                // reads the bearer again to pick up the recovered one. Reassigning `call` also
                // makes the cancel callback target the retried call.
                call = eventsCall(sid)
                // There is only one retry, so a second 401 ends up in the failure check below.
                resp = call.executeSuspended()
            } else {
                throw Exception(stafdError(401))
            }
        }
        if (!resp.isSuccessful) {
            resp.close()
            throw Exception(stafdError(resp.code))
        }
        resp.use { r ->
            val stream = r.body!!.byteStream()
            stream.use { s ->
                val reader = BufferedReader(InputStreamReader(s, Charsets.UTF_8))
                // The reader invokes the first callback to cancel the in-flight call.
                reader.readSseStreamCancellable({ call.cancel() }) { payload ->
                    val event = try {
                        json.decodeFromString(StaffdEvent.serializer(), payload)
                    } catch (e: Exception) {
                        // A frame that fails to decode is dropped, and the stream keeps reading.
                        return@readSseStreamCancellable
                    }
                    onEvent(event)
                }
            }
        }
    }

    private fun eventsCall(sid: String): Call {
        val builder = Request.Builder()
            .url(url("/sessions/${CloudClient.urlEnc(sid)}/events")).get()
        cloud.bearer()?.let { builder.header("Authorization", "Bearer $it") }
        return streamHttp.newCall(builder.build())
    }
}
