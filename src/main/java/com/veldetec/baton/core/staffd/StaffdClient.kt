package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.net.executeSuspended
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class StaffdClient(private val cloud: CloudClient) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
    /**
     * The base client has no read timeout. The two clients derived below set their own limits and
     * share its connection pool.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val rpcHttp = http.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    private val streamHttp = http.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()

    private fun url(path: String) = Conf.staffdUrl + path

    /** single attempt: build the request with the current bearer and run it. */
    private suspend fun raw(path: String, method: String, body: String?): Response = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url(path))
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        // The bearer is read on every attempt, so a retry after tryRecover sends whatever token is
        // current at that moment.
        cloud.bearer()?.let { req.header("Authorization", "Bearer $it") }
        rpcHttp.newCall(req.build()).executeSuspended()
    }

    /** 429 rate limit: honour the daemon's short advice (Retry-After / retry_after),
     *  but cap it at 1–5 seconds — our 20s call timeout can't afford a long wait. */
    private fun retryAfterSeconds(r: Response): Long {
        // Only a numeric header is used. A date-form Retry-After falls through to the body lookup.
        r.header("Retry-After")?.toLongOrNull()?.let { return it.coerceIn(1L, 5L) }
        // peekBody copies at most 2048 bytes and leaves the body itself unread.
        val body = runCatching { r.peekBody(2048).string() }.getOrNull() ?: return 1L
        val match = Regex("\"retry_after\"\\s*:\\s*(\\d+)").find(body) ?: return 1L
        return (match.groupValues[1].toLongOrNull() ?: 1L).coerceIn(1L, 5L)
    }

    /** Without a bearer, answers with a synthetic 401. On 401, let the cloud client
     *  recover and retry ONCE; on 429 (GET/HEAD only), back off (with a little jitter)
     *  and retry once. */
    private suspend fun sreq(path: String, method: String = "GET", body: String? = null): Response {
        if (cloud.bearer() == null) return unsigned401()
        var res = raw(path, method, body)
        if (res.code == 401) { res.close(); if (cloud.tryRecover()) res = raw(path, method, body) }
        if (res.code == 429 && (method == "GET" || method == "HEAD")) {
            val retry429Seconds = retryAfterSeconds(res)
            res.close()
            // Example: a Retry-After of 3 waits 3000 to 3300 ms. The cap makes 5300 ms the longest
            // wait.
            delay(1000 * retry429Seconds + (0..300).random())
            res = raw(path, method, body)
        }
        return res
    }

    /** sreq + up to two retries on a transient failure: a 502/503 reply or a
     *  connect-level error (refused, unknown host, connect timeout), with a
     *  growing backoff. */
    private suspend fun sreqSafe(path: String, method: String = "POST", body: String? = null): Response {
        var attempt = 0
        while (true) {
            try {
                val res = sreq(path, method, body)
                if ((res.code == 502 || res.code == 503) && attempt < 2) {
                    // Backoff is 800 ms, then 1600 ms, so there are at most three sreq calls, and
                    // each may itself send twice.
                    res.close(); attempt++; delay(attempt * 800L); continue
                }
                return res
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never counted as a transient failure and
                // retried.
                throw e
            } catch (e: Exception) {
                val transient = e is ConnectException || e is UnknownHostException ||
                    (e is SocketTimeoutException && e.message?.contains("connect", true) == true)
                if (!transient || attempt >= 2) throw e
                attempt++; delay(attempt * 800L)
            }
        }
    }

    /** synthetic "not signed in" response, so callers handle it like any failed reply. */
    private fun unsigned401() = Response.Builder()
        .request(Request.Builder().url(url("/")).build())
        .protocol(Protocol.HTTP_1_1).code(401).message("Not Signed In")
        .body("{\"code\":401,\"message\":\"请先登录\"}".toResponseBody("application/json".toMediaType()))
        .build()

    /**
     * Always closes the response. A missing, empty or non-object body gives null.
     */
    private suspend fun sjson(res: Response): JsonObject? = res.use { r ->
        try { json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject } catch (_: Exception) { null }
    }

    // 只显示小元自己的话和状态码，不暴露底层报错。
    private fun stafdError(status: Int): String = "小元那边出了错（$status）"
}
