package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.net.executeSuspended
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class StaffdClient(
    private val cloud: CloudClient,
    val json: Json,
    private val http: OkHttpClient,
) {
    // ---- Douyin login ----
    suspend fun douyinLoginStart(): DouyinLoginPhase {
        val r = sreq("/digest/douyin_watch/login/start", "POST")
        // Only a missing or non-JSON body throws here; the status code is not checked.
        return sjson(r)?.let { json.decodeFromJsonElement(DouyinLoginPhase.serializer(), it) }
            ?: throw Exception(stafdError(r.code))
    }

    suspend fun douyinLoginPoll(): DouyinLoginPhase {
        val r = sreq("/digest/douyin_watch/login/poll", "POST")
        return sjson(r)?.let { json.decodeFromJsonElement(DouyinLoginPhase.serializer(), it) }
            ?: throw Exception(stafdError(r.code))
    }

    // ---- accounts ----
    suspend fun scanAccounts(image: String, kind: String): ScanResult {
        val r = sreq("/digest/accounts/scan", "POST",
            json.encodeToString(ScanBody.serializer(), ScanBody(image, kind)))
        val b = sjson(r)
        // A successful status is not enough: the body must also hold "accounts". The body's
        // "error" text is preferred over the status-based message.
        if (!r.isSuccessful || b?.get("accounts") == null) {
            throw Exception(b?.str("error") ?: stafdError(r.code))
        }
        // The check above guarantees b is non-null here.
        return json.decodeFromJsonElement(ScanResult.serializer(), b!!)
    }

    // ---- transcription ----
    suspend fun transcribeWav(wav: ByteArray): String = withContext(Dispatchers.IO) {
        transcribeWavBody(wav, this@StaffdClient)
    }

    // ---- signed raw-body requests ----
    /** POST a raw body with the bearer token, retrying once if a 401 can be recovered. */
    internal suspend fun sreqBody(path: String, body: okhttp3.RequestBody): okhttp3.Response {
        // With no token, nothing is sent and the caller gets unsigned401() instead.
        if (cloud.bearer() == null) return unsigned401()
        var r = rawBody(path, body)
        if (r.code == 401) {
            // The first response is closed before retrying so its connection is released; if
            // recovery fails, this closed 401 is what gets returned.
            r.close()
            if (cloud.tryRecover()) r = rawBody(path, body)
        }
        return r
    }

    private suspend fun rawBody(path: String, body: okhttp3.RequestBody): okhttp3.Response =
        rawBodyCall(path, body).second

    private suspend fun rawBodyCall(path: String, body: okhttp3.RequestBody):
            Pair<Call, okhttp3.Response> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(this@StaffdClient.url(path)).post(body)
        // The bearer is read again on each attempt, so the retry after tryRecover() sends the
        // recovered token.
        cloud.bearer()?.let { builder.header("Authorization", "Bearer $it") }
        val call = http.newCall(builder.build())
        call to call.executeSuspended()
    }

}
