/*
 * Wraps the staffd daemon's HTTP API: each public method builds a path and body, sends it through
 * a shared request helper, and turns the reply into a typed value, a Result, or a thrown Exception
 * carrying a user-facing message. Plain JSON calls go sreq → raw on the 20 s client, and sreqSafe
 * adds retries for 502/503 and connect errors. Multipart and SSE calls go through rawBodyCall on
 * the client with no read or call limit. Each path attaches the CloudClient bearer when one exists
 * and, on a 401, calls CloudClient.tryRecover once before a single retry. Streaming methods feed
 * SSE data lines to callbacks through readSseStreamCancellable and keep the live Call so it can be
 * cancelled.
 */
package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.ExecResult
import com.veldetec.baton.core.net.NetErr
import com.veldetec.baton.core.net.executeSuspended
import com.veldetec.baton.core.net.readSseStreamCancellable
import com.veldetec.baton.core.voice.WakeWord
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Holds three OkHttp clients derived from one base with newBuilder, so they share its connection
 * pool and dispatcher. Each request picks a client by how long its reply may run. The class keeps
 * no per-request state beyond these fields.
 */
class StaffdClient(private val cloud: CloudClient) {
    /**
     * Unknown keys and omitted nulls do not fail decoding of AttentionItem.
     * Unknown keys are ignored, so extra server fields do not break decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
    /**
     * Base client: a connect attempt gives up after 15 s, and a read timeout of 0 means no read
     * limit. Streamed replies fetched through rawBodyCall are therefore never cut for being idle.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * callTimeout caps each whole exchange (connect, write and read) at 20 s. Every raw call is a
     * new Call with its own budget, so each retry in sreq and sreqSafe starts a fresh 20 s.
     */
    private val rpcHttp = http.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    // Client for the session event stream.
    private val streamHttp = http.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()

    /**
     * Paths are appended exactly as given, so callers supply the leading slash and encode path
     * segments themselves, mostly with CloudClient.urlEnc.
     */
    private fun url(path: String) = Conf.staffdUrl + path

    /** single attempt: build the request with the current bearer and run it. */
    private suspend fun raw(path: String, method: String, body: String?): Response = withContext(Dispatchers.IO) {
        // Only POST gets the "{}" fallback; a GET with a null body stays bodiless, which OkHttp
        // requires for GET.
        val req = Request.Builder().url(url(path))
            // OkHttp refuses a POST without a body, so a bodiless POST sends "{}".
            .method(method, (body ?: "{}".takeIf { method == "POST" })?.toRequestBody("application/json".toMediaType()))
        // The bearer is read again on every attempt, so the retry after tryRecover picks up a
        // refreshed token.
        cloud.bearer()?.let { req.header("Authorization", "Bearer $it") }
        // The response comes back open; whoever receives it must close it, which sjson, use blocks
        // and the explicit close calls in this class do.
        rpcHttp.newCall(req.build()).executeSuspended()
    }

    /** 429 rate limit: honour the daemon's short advice (Retry-After / retry_after),
     *  but cap it at 1–5 seconds — our 20s call timeout can't afford a long wait. */
    private fun retryAfterSeconds(r: Response): Long {
        // A numeric Retry-After header wins and is clamped: "30" gives 5 and "0" gives 1. A
        // date-form header fails toLongOrNull and falls through to the body.
        r.header("Retry-After")?.toLongOrNull()?.let { return it.coerceIn(1L, 5L) }
        // peekBody copies up to 2048 bytes without consuming the body, so the response can still
        // be closed normally afterwards. An unreadable body gives the 1 s default.
        val body = runCatching { r.peekBody(2048).string() }.getOrNull() ?: return 1L
        // Body example: {"retry_after": 3} matches and returns 3. For 2.5 only the digits before
        // the dot match, giving 2. With no match the wait is 1 s.
        val match = Regex("\"retry_after\"\\s*:\\s*(\\d+)").find(body) ?: return 1L
        return (match.groupValues[1].toLongOrNull() ?: 1L).coerceIn(1L, 5L)
    }

    /** Without a bearer, answers with a synthetic 401. On 401, let the cloud client
     *  recover and retry ONCE; on 429 (GET/HEAD only), back off (with a little jitter)
     *  and retry once. */
    private suspend fun sreq(path: String, method: String = "GET", body: String? = null): Response {
        // Without a bearer there is no network call and no recovery attempt; callers simply see
        // the synthetic 401.
        if (cloud.bearer() == null) return unsigned401()
        var res = raw(path, method, body)
        // The first 401 is closed before the retry so its connection is released. If tryRecover
        // returns false, that closed 401 is what gets returned.
        if (res.code == 401) { res.close(); if (cloud.tryRecover()) res = raw(path, method, body) }
        // Only GET and HEAD are retried on 429. A POST, PUT, PATCH or DELETE that gets 429 is
        // handed back as is.
        if (res.code == 429 && (method == "GET" || method == "HEAD")) {
            // The wait is computed before close because retryAfterSeconds peeks at the still-open
            // body.
            val retry429Seconds = retryAfterSeconds(res)
            res.close()
            // Delay in ms is seconds × 1000 plus 0–300 ms of jitter; for example, Retry-After 2
            // waits 2000–2300 ms. There is a single 429 retry, so a second 429 is returned to the
            // caller.
            delay(1000 * retry429Seconds + (0..300).random())
            res = raw(path, method, body)
        }
        return res
    }

    /** sreq + up to two retries on a transient failure: a 502/503 reply or a
     *  connect-level error (refused, unknown host, connect timeout), with a
     *  growing backoff. */
    private suspend fun sreqSafe(path: String, method: String = "POST", body: String? = null): Response {
        // attempt counts retries already made and stops at two, so sreq runs at most three times
        // here, with waits of 800 ms and then 1600 ms.
        var attempt = 0
        while (true) {
            try {
                val res = sreq(path, method, body)
                // A 502 or 503 on the third try is returned as a response, not thrown.
                if ((res.code == 502 || res.code == 503) && attempt < 2) {
                    res.close(); attempt++; delay(attempt * 800L); continue
                }
                return res
            } catch (e: CancellationException) {
                // Coroutine cancellation uses this JDK class, since kotlinx's
                // CancellationException is an alias of it. It is rethrown before the general catch
                // so a cancelled caller is neither delayed nor retried.
                throw e
            } catch (e: Exception) {
                // Only connect-stage failures count as transient: a refused connection, a DNS
                // failure, or a SocketTimeoutException whose message contains "connect" in any
                // case. A read timeout or any other IOException is not retried.
                val transient = e is ConnectException || e is UnknownHostException ||
                    (e is SocketTimeoutException && e.message?.contains("connect", true) == true)
                // Non-transient errors, and transient ones after two retries, propagate unchanged.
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
     * Reads and closes the response through use, so afterwards the status code is still readable
     * but the body is gone. An empty body, invalid JSON, or a top-level value that is not an
     * object makes jsonObject or parsing throw, which the catch maps to null.
     */
    private suspend fun sjson(res: Response): JsonObject? = res.use { r ->
        try { json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject } catch (_: Exception) { null }
    }

    // 只显示小元自己的话和状态码，不暴露底层报错。
    private fun stafdError(status: Int): String = "小元那边出了错（$status）"

    /** 验收工单：POST /sessions/{id}/accept，返回服务端给出的 status（缺失时为空串）。 */
    suspend fun acceptWorkorder(sessionId: String): Result<String> = runCatching {
        // POST through plain sreq, so there is no 429 or 502/503 retry; only the no-bearer and 401
        // handling apply.
        val res = sreq("/sessions/$sessionId/accept", method = "POST", "{}")
        val obj = sjson(res) ?: error(stafdError(res.code))
        // str returns the primitive's text, so both JSON true and the string "true" pass. A
        // missing, false or non-primitive ok is rejected.
        if (obj.str("ok") != "true") error("服务端拒收验收")
        (obj["status"] as? JsonPrimitive)?.content ?: ""
    }

    /** 标记落地：POST /sessions/{id}/land。 */
    suspend fun markLanded(sessionId: String): Result<Unit> = runCatching {
        val res = sreq("/sessions/$sessionId/land", method = "POST", "{}")
        val obj = sjson(res) ?: error(stafdError(res.code))
        if (obj.str("ok") != "true") error("服务端拒收落地标记")
        Unit
    }

    /**
     * 工单退回：POST /sessions/{id}/rework，body 带 reason。
     * 先把 " 换成 '、换行折空格，再作为 JSON 字符串写入。
     */
    suspend fun reworkWorkorder(sessionId: String, reason: String): Result<Unit> = runCatching {
        // Example: the reason he said "no", then a newline, then redo becomes he said 'no' redo.
        // JsonPrimitive then quotes and escapes the remaining text when it is interpolated into
        // the body.
        val safe = reason.replace("\"", "'").replace("\n", " ")
        val body = "{\"reason\":${JsonPrimitive(safe)}}"
        val res = sreq("/sessions/$sessionId/rework", method = "POST", body)
        val obj = sjson(res) ?: error(stafdError(res.code))
        if (obj.str("ok") != "true") error("服务端拒收退回")
        Unit
    }

    /** GET /sessions/{id}/deliverables，JsonObject 原样返回。 */
    suspend fun listDeliverables(sessionId: String): Result<JsonObject> = runCatching {
        // Any reply whose body is a JSON object is returned, error statuses included; only an
        // unparseable body fails, and its message carries the status.
        val res = sreq("/sessions/$sessionId/deliverables", method = "GET")
        sjson(res) ?: error(stafdError(res.code))
    }

    /**
     * 通知中心拉取：GET /attention。非 200 时关闭响应并抛错；
     * 响应体解析不出或没有 items 时返回空表，否则解码 items。
     */
    suspend fun fetchAttention(): List<AttentionItem> {
        val res = sreq("/attention", method = "GET")
        // Exactly 200 is required, so any other 2xx also throws. error() raises
        // IllegalStateException directly, because this method does not wrap its work in a Result.
        if (res.code != 200) {
            res.close()
            error(stafdError(res.code))
        }
        // A 200 with an unreadable body or no items key means nothing is pending. A malformed
        // items array still throws from decoding.
        val obj = sjson(res) ?: return emptyList()
        val items = obj["items"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(AttentionItem.serializer()), items)
    }

    /** 答复注意类待确认项（POST /attention/:id/answer）。 */
    suspend fun answerAttention(
        id: String, answer: String, verdict: String,
    ): AttentionAnswerResult {
        val payload = json.encodeToString(
            AttentionAnswerReq.serializer(), AttentionAnswerReq(answer, verdict)
        )
        // The id is URL-encoded into the path. The POST goes through plain sreq, so it is not
        // retried on 429 or 502/503.
        val res = sreq("/attention/${CloudClient.urlEnc(id)}/answer", "POST", payload)
        // Only status 200 continues. The response is closed here because sjson, which would
        // otherwise close it, is never reached.
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        val o = sjson(res) ?: throw IllegalStateException("小元那边没回话")
        return json.decodeFromJsonElement(AttentionAnswerResult.serializer(), o)
    }

    // === user_state ===
    suspend fun fetchUserState(): List<UserStateRow> {
        val res = sreq("/state", "GET")
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        // A 200 with an unreadable body or no rows key gives an empty list, the same shape as
        // fetchAttention.
        val o = sjson(res) ?: return emptyList()
        val el = o["rows"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(UserStateRow.serializer()), el)
    }

    suspend fun pushUserState(rows: List<UserStateRow>): Int {
        // An empty push returns 0 without contacting the daemon.
        if (rows.isEmpty()) return 0
        val res = sreq("/state", "POST", json.encodeToString(UserStatePush.serializer(), UserStatePush(rows)))
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        val o = sjson(res) ?: return 0
        // applied may be a JSON number or a string: both 3 and "3" give 3. A missing or
        // non-numeric value gives 0.
        return o.str("applied")?.toIntOrNull() ?: 0
    }

    /**
     * Reads a field as primitive text. A missing key gives null. An object or array value makes
     * jsonPrimitive throw, which runCatching turns into null. Numbers and booleans come back as
     * text, so true becomes "true".
     */
    private fun JsonObject.str(k: String): String? =
        runCatching { this[k]?.jsonPrimitive?.content }.getOrNull()

    // === thread 交接 ===
    suspend fun postThreadHandoff(id: String, text: String): ThreadHandoffResult {
        val res = sreq("/threads/${CloudClient.urlEnc(id)}/handoff", "POST", json.encodeToString(HandoffBody.serializer(), HandoffBody(text)))
        val o = sjson(res)
        // The body is parsed, and the response closed, before the status check. A non-2xx status
        // and an unparseable body both throw the status message.
        if (!res.isSuccessful || o == null) throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(ThreadHandoffResult.serializer(), o)
    }

    // === wechat_mp resolve ===
    // 把用户粘贴的链接交给 daemon 解析出名称与 feed_url。
    suspend fun resolveWechatMp(link: String): ResolveResult {
        // Success needs both a 2xx status and a non-empty name, so a 200 without a name still
        // fails. The failure message prefers the reply's error field over the status text.
        val res = sreq("/digest/wechat_mp/resolve", "POST", json.encodeToString(UrlBody.serializer(), UrlBody(link)))
        val o = sjson(res)
        val name = o?.str("name")
        return if (res.isSuccessful && !name.isNullOrEmpty()) {
            ResolveResult(name, o?.str("feed_url"), o?.str("note"))
        } else { throw Exception(o?.str("error") ?: stafdError(res.code)) }
    }

    // === douyin_watch resolve ===
    suspend fun resolveDouyinWatch(link: String): ResolveResult {
        // Same contract as the resolve call above, aimed at the other digest source's resolve
        // endpoint.
        val res = sreq("/digest/douyin_watch/resolve", "POST", json.encodeToString(UrlBody.serializer(), UrlBody(link)))
        val o = sjson(res)
        val name = o?.str("name")
        return if (res.isSuccessful && !name.isNullOrEmpty()) {
            ResolveResult(name, o?.str("feed_url"), o?.str("note"))
        } else { throw Exception(o?.str("error") ?: stafdError(res.code)) }
    }

    /** douyin_watch 扫码登录状态（GET /digest/douyin_watch/login/status）。无响应体时返回默认状态。 */
    suspend fun douyinLoginStatus(): DouyinLoginStatus {
        // A GET by default. An unparseable reply of any status yields the default status object
        // instead of an error, and a parseable error body is decoded like a normal one.
        val res = sreq("/digest/douyin_watch/login/status")
        val o = sjson(res) ?: return DouyinLoginStatus()
        return json.decodeFromJsonElement(DouyinLoginStatus.serializer(), o)
    }

    // ---- Douyin login ----
    suspend fun douyinLoginStart(): DouyinLoginPhase {
        // A POST with no body, so raw sends "{}". Any JSON object reply is decoded as a phase
        // whatever its status; only an unparseable body throws.
        val r = sreq("/digest/douyin_watch/login/start", "POST")
        return sjson(r)?.let { json.decodeFromJsonElement(DouyinLoginPhase.serializer(), it) }
            ?: throw Exception(stafdError(r.code))
    }

    suspend fun douyinLoginPoll(): DouyinLoginPhase {
        // Same handling as the start call above, on the poll endpoint.
        val r = sreq("/digest/douyin_watch/login/poll", "POST")
        return sjson(r)?.let { json.decodeFromJsonElement(DouyinLoginPhase.serializer(), it) }
            ?: throw Exception(stafdError(r.code))
    }

    // ---- accounts ----
    suspend fun scanAccounts(image: String, kind: String): ScanResult {
        val r = sreq("/digest/accounts/scan", "POST",
            json.encodeToString(ScanBody.serializer(), ScanBody(image, kind)))
        val b = sjson(r)
        // The reply is valid only with a 2xx status and an accounts key. On failure the server's
        // error field is preferred over the status text.
        if (!r.isSuccessful || b?.get("accounts") == null) {
            throw Exception(b?.str("error") ?: stafdError(r.code))
        }
        // b!! cannot fail here, because a null b was rejected just above.
        return json.decodeFromJsonElement(ScanResult.serializer(), b!!)
    }

    // ---- transcription ----
    suspend fun transcribeWav(wav: ByteArray): String = withContext(Dispatchers.IO) {
        // Runs the shared multipart upload on Dispatchers.IO and returns its normalized text, or
        // throws.
        transcribeWavBody(wav, this@StaffdClient)
    }

    // ---- signed raw-body requests ----
    /** POST a raw body with the bearer token, retrying once if a 401 can be recovered. */
    internal suspend fun sreqBody(path: String, body: okhttp3.RequestBody): okhttp3.Response {
        // Mirrors sreq for a prepared RequestBody: no bearer gives the synthetic 401, and a 401
        // gets one tryRecover and one retry. There is no 429 backoff, and the base client it uses
        // has no 20 s call limit.
        if (cloud.bearer() == null) return unsigned401()
        var r = rawBody(path, body)
        if (r.code == 401) {
            r.close()
            // The same RequestBody object is sent again. That works because a multipart body built
            // from byte arrays can be written more than once.
            if (cloud.tryRecover()) r = rawBody(path, body)
        }
        return r
    }

    private suspend fun rawBody(path: String, body: okhttp3.RequestBody): okhttp3.Response =
        rawBodyCall(path, body).second

    private suspend fun rawBodyCall(path: String, body: okhttp3.RequestBody):
            Pair<Call, okhttp3.Response> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(this@StaffdClient.url(path)).post(body)
        cloud.bearer()?.let { builder.header("Authorization", "Bearer $it") }
        // Returns the Call alongside the response so streaming readers can cancel exactly the call
        // they are reading. The base client's unlimited read timeout lets an SSE reply run for as
        // long as the server keeps it open.
        val call = http.newCall(builder.build())
        call to call.executeSuspended()
    }

    /**
     * 流式语音转写 —— 整句发 /asr/stream（SSE 流出部分转写，ok=true 时为最终结果），
     * onDelta 在转写过程中流出半句字幕。未登录/不支持/请求失败 回落 transcribeWav（普通转写）。
     */
    suspend fun transcribeWavStream(wav: ByteArray, onDelta: (String) -> Unit): String {
        // Uses the same part name, filename and media type as transcribeWavBody, so the fallback
        // sends an identical upload.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "voice.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .build()
        // 未登录直接普通转写
        if (cloud.bearer() == null) return transcribeWav(wav)
        // Declared as vars because a successful 401 recovery replaces both the call and the
        // response.
        var (call, resp) = rawBodyCall("/asr/stream", body)
        // If tryRecover fails, resp stays the closed 401, and the next check sends it to the plain
        // transcription fallback.
        if (resp.code == 401) { resp.close(); if (cloud.tryRecover()) { val r2 = rawBodyCall("/asr/stream", body); call = r2.first; resp = r2.second } }
        // Anything other than a 2xx with an event-stream content type falls back. Examples are a
        // 404 from a daemon without /asr/stream, or a 200 that carries plain JSON.
        if (!resp.isSuccessful || !(resp.header("content-type") ?: "").contains("text/event-stream")) {
            // 服务端没开/不支持 -> 普通转写；resp 还没被消费，关掉
            resp.close(); return transcribeWav(wav)
        }
        // Set inside the SSE callback, where the last ok=true frame wins. It stays null if the
        // stream ends without one.
        var final: String? = null
        resp.use { r ->
            r.body!!.byteStream().use { s ->
                val rd = BufferedReader(InputStreamReader(s, Charsets.UTF_8))
                // The first lambda cancels this exact call, and readSseStreamCancellable decides
                // when to invoke it. The second receives one data payload per frame; [DONE] and
                // unparseable frames are skipped.
                readSseStreamCancellable(rd, { call.cancel() }) { data ->
                    if (data == "[DONE]") return@readSseStreamCancellable
                    val o = try { json.parseToJsonElement(data).jsonObject } catch (_: Exception) { return@readSseStreamCancellable }
                    // The ok field picks the frame type. "true" stores the trimmed, normalized
                    // final text, and "false" aborts with the server's error. Any other frame that
                    // has text is a partial line passed to onDelta without normalizing.
                    when (o.str("ok")) {
                        "true" -> final = WakeWord.normalize((o.str("text") ?: "").trim())
                        "false" -> throw Exception(o.str("error") ?: "转写没成")
                        else -> if (o.str("text") != null) onDelta(o.str("text")!!)
                    }
                }
            }
        }
        // final 在回调里被赋值；无 final 视为流中断，抛错
        return final ?: throw Exception("转写流中断，再试一次")
    }

    /** 快车道——POST /voice/chat（cap=voice2），回 SSE。401 换一次 token 重来；
     *  404(session not found) 不带 sid 重来一次；409 回 Busy。 */
    suspend fun voiceFastChat(
        text: String,
        sid: String,
        history: List<Pair<String, String>>,
        context: String,
        onDelta: (String) -> Unit,
        onMore: (String) -> Unit,
    ): VoiceFastReply {
        // Unlike transcription there is no fallback here: without a bearer this throws at once.
        if (cloud.bearer() == null) throw Exception("没登录，先登录再聊")
        // Becomes false after a session-not-found retry. An empty sid means the request never
        // carries one.
        var withSid = sid.isNotEmpty()
        // sid 只在 includeSid 时带；context 空就不带。
        fun body(includeSid: Boolean) = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("text", text)
                put("cap", "voice2")
                if (includeSid) put("sid", sid)
                // History is sent in list order as {role, text} objects; an empty list still sends
                // "history": [].
                put("history", buildJsonArray {
                    for ((role, said) in history) {
                        add(buildJsonObject {
                            put("role", role)
                            put("text", said)
                        })
                    }
                })
                if (context.isNotEmpty()) put("context", context)
            },
        ).toRequestBody("application/json".toMediaType())
        // Each attempt builds its body from the current withSid, so the 404 retry below can drop
        // the sid.
        var (call, resp) = rawBodyCall("/voice/chat", body(withSid))
        if (resp.code == 401) {
            resp.close()
            if (cloud.tryRecover()) {
                val pair = rawBodyCall("/voice/chat", body(withSid))
                call = pair.first; resp = pair.second
            }
        }
        // A 404 is retried without sid only when its body mentions "session not found"; reading
        // the body closes the response. Any other 404 text throws at once through failText. A 404
        // sent without a sid falls through to the non-success check below.
        if (resp.code == 404 && withSid) {
            val errText = resp.use { it.body?.string() }.orEmpty()
            if (errText.contains("session not found")) {
                withSid = false
                // This retry gets no further 401 or 404 handling; its response goes through the
                // checks below like any other.
                val pair = rawBodyCall("/voice/chat", body(false))
                call = pair.first; resp = pair.second
            } else {
                throw Exception(failText(errText, resp.code))
            }
        }
        // Fixed as a val after all retries, so the cancel callback targets the call whose response
        // is being read.
        val httpCall = call
        // 409 is not an error: it returns Busy with the daemon's text, so {"error":"busy"} gives
        // "busy".
        if (resp.code == 409) {
            val errText = resp.use { it.body?.string() }.orEmpty()
            return VoiceFastReply.Busy(failText(errText, resp.code))
        }
        if (!resp.isSuccessful) {
            throw Exception(failText(resp.use { it.body?.string() }, resp.code))
        }
        val ct = resp.header("content-type").orEmpty()
        // A content type containing text/event-stream is required. A 2xx JSON or typeless reply
        // throws instead of being read as a stream.
        if (ct.isEmpty() || !ct.contains("text/event-stream")) {
            // 回的不是 SSE：不朗读，直接报错。
            resp.close()
            throw Exception("快车道没流回来，再试一次")
        }
        // Accumulators filled by the frame callback: sessionID from sid frames, reply from delta
        // frames and more from more frames. fast holds the outcome once escalate or done arrives.
        var sessionID = ""
        var reply = ""
        var more = ""
        var fast: VoiceFastReply? = null
        resp.use { rsp ->
            rsp.body!!.byteStream().use { stream ->
                val rd = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                readSseStreamCancellable(rd, { httpCall.cancel() }) { data ->
                    if (data == "[DONE]") return@readSseStreamCancellable
                    // 解析不了的帧跳过，别当成连接断了。
                    val ev = try {
                        json.parseToJsonElement(data).jsonObject
                    } catch (_: Exception) {
                        return@readSseStreamCancellable
                    }
                    // Frames are dispatched on t, and unknown types are ignored. escalate carries
                    // only the sessionID received so far. done keeps an earlier escalate, while an
                    // escalate that arrives after done replaces the answer.
                    when (ev.str("t")) {
                        "sid" -> sessionID = ev.str("sid").orEmpty()
                        "delta" -> {
                            val d = ev.str("text").orEmpty()
                            // reply accumulates the raw text while onDelta gets each normalized
                            // piece, so the final Answer holds unnormalized text.
                            reply += d
                            // 每段过 normalize 再交给回调。
                            onDelta(com.veldetec.baton.core.voice.WakeWord.normalize(d))
                        }
                        // more 帧：另攒一份，同样 normalize 后交给 onMore。
                        "more" -> {
                            val d = ev.str("text").orEmpty()
                            more += d
                            onMore(com.veldetec.baton.core.voice.WakeWord.normalize(d))
                        }
                        // 后端要转交：带上 sid 和要说的话。
                        "escalate" -> fast = VoiceFastReply.Escalate(sessionID, ev.str("say").orEmpty())
                        "done" -> fast = fast ?: VoiceFastReply.Answer(reply, sessionID, more)
                        "error" -> throw Exception(ev.str("error") ?: "快车道断了，再试一次")
                    }
                }
            }
        }
        // fast is a var captured by the lambda, so it is copied to a val before the null check.
        val result = fast
        // 没收到 done/escalate 就算断流。
        return result ?: throw Exception("快车道流中断，再试一次")
    }

    /** GET /healthz：先把连接热起来，结果不管。 */
    fun preheat() {
        // Fire-and-forget: enqueue runs on OkHttp's dispatcher, so this returns at once and needs
        // no coroutine. No bearer is sent.
        http.newCall(Request.Builder().url(url("/healthz")).get().build())
            .enqueue(object : Callback {
                // 预热失败不要紧。
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    // Closing returns the connection to the shared pool so later calls can reuse
                    // the warmed connection.
                    response.close()
                }
            })
    }

    /** PUT /threads/{id}/schedule：设定订阅线程的每日时点。 */
    suspend fun putThreadSchedule(id: String, atTimes: List<String>): ThreadScheduleResult {
        val path = "/threads/${CloudClient.urlEnc(id)}/schedule"
        // ScheduleBody gets the times list as given plus a fixed true; an empty list is still
        // sent.
        val body = json.encodeToString(ScheduleBody.serializer(), ScheduleBody(atTimes, true))
        val resp = sreq(path, "PUT", body)
        // The status is not checked: any JSON object reply is decoded as ThreadScheduleResult, and
        // a decoding failure throws.
        val obj = sjson(resp) ?: throw Exception(stafdError(resp.code))
        return json.decodeFromJsonElement(ThreadScheduleResult.serializer(), obj)
    }

    /** GET /threads：订阅线程列表，缺 threads 字段时为空。 */
    suspend fun listThreads(): List<ThreadSummary> {
        val resp = sreq("/threads")
        val obj = sjson(resp) ?: throw Exception(stafdError(resp.code))
        // An object without threads gives an empty list; a non-object body throws with the status.
        val arr = obj["threads"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ThreadSummary.serializer()), arr)
    }

    /**
     * 会话改挂 / 断开项目：project 非空时挂到该项目（带 id + name），为空时断开挂载。
     */
    suspend fun patchInbox(sid: String, project: InboxTag?) {
        // A null project sends the key with an explicit JSON null instead of leaving it out;
        // otherwise the key holds an object with id and name.
        val bodyText =
            if (project == null) {
                "{\"inbox_project\":null}"
            } else {
                json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("inbox_project", buildJsonObject {
                            put("id", JsonPrimitive(project.id))
                            put("name", JsonPrimitive(project.name))
                        })
                    },
                )
            }
        // A PATCH through sreqSafe, so 502/503 and connect failures are retried up to twice. Any
        // 2xx counts as success, and the body is never read.
        val resp = sreqSafe("/sessions/$sid/inbox", "PATCH", bodyText)
        if (resp.code !in 200..299) { resp.close(); throw Exception("改挂失败（${resp.code}）") }
        resp.close()
    }

    /**
     * 新建一条对话，返回 sid 让调用方进它的房间。开着深度思考才带 brain（cloudThinkingBrain()），
     * 没开就不给 brain 字段。
     */
    suspend fun createChatSession(
        text: String,
        context: String,
        image: String? = null,
        inbox: InboxTag? = null,
        thinking: Boolean = false,
    ): String {
        val body = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("goal", JsonPrimitive(text))
                put("kind", JsonPrimitive("chat"))
                put("context", JsonPrimitive(context))
                if (image != null) put("image", JsonPrimitive(image))
                // thinking=true adds {"source":"cloud","thinking":"on"}; false leaves brain out
                // entirely.
                if (thinking) put("brain", cloudThinkingBrain())
                // Here the inbox is sent as just the project id string, unlike patchInbox, which
                // sends an {id, name} object.
                if (inbox != null) put("inbox_project", JsonPrimitive(inbox.id))
            },
        )
        // Goes through sreqSafe, so a 502/503 can resend the creation request up to twice.
        val resp = sreqSafe("/sessions", "POST", body)
        val status = resp.code
        // The body is read once as text so that both the session_id lookup and failText can use
        // it.
        val raw = resp.use { it.body?.string() }
        val root = raw?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val sid = root?.str("session_id")
        // A 2xx without a session_id still fails, with a message built from the body.
        if (status !in 200..299 || sid.isNullOrEmpty()) throw Exception(failText(raw, status))
        return sid
    }

    /**
     * 续聊一句话；brain 按 thinking 开关由 cloudThinkingBrain(thinking) 生成。409 表示上一条还在回复中。
     */
    suspend fun sendChat(sid: String, text: String, image: String? = null, thinking: Boolean = false) {
        val path = "/sessions/${CloudClient.urlEnc(sid)}/chat"
        val body = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("text", JsonPrimitive(text))
                if (image != null) put("image", JsonPrimitive(image))
                // brain is always sent: thinking=false gives {"source":"cloud"}, and true adds
                // "thinking":"on".
                put("brain", cloudThinkingBrain(thinking))
            },
        )
        val resp = sreqSafe(path, "POST", body)
        val status = resp.code
        // The body is read and the response closed before the status checks, so the throws below
        // leave nothing open.
        val raw = resp.use { it.body?.string() }
        if (status == 409) throw Exception("小元还在回上一条，稍等")
        if (status !in 200..299) throw Exception(failText(raw, status))
    }

    /**
     * brain 对象：source 恒为 "cloud"；on 时再带 "thinking":"on"。
     */
    private fun cloudThinkingBrain(on: Boolean = true) = buildJsonObject {
        put("source", JsonPrimitive("cloud"))
        if (on) put("thinking", JsonPrimitive("on"))
    }

    /** 非 2xx 的错误文字：优先取 body 里非空白的 error 字段，否则拼上压缩空白后的 body 原文（至多 160 字）。 */
    private fun failText(body: String?, status: Int): String {
        // Example: {"error":"quota"} gives just "quota". A blank error or a plain-text body keeps
        // the status message and appends the text. "  bad\n  gateway " becomes "bad gateway" after
        // trim and whitespace collapse, cut to 160 characters.
        val root = body?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        root?.str("error")?.takeIf { it.isNotBlank() }?.let { return it }
        val tail = body?.trim()?.replace(Regex("\\s+"), " ")?.take(160)
        return if (tail.isNullOrEmpty()) stafdError(status) else "${stafdError(status)}：$tail"
    }

    /** 在父会话下派生一场子 CHAT 会话，返回新会话 id。 */
    suspend fun createChildSession(
        parentSid: String,
        goal: String,
        context: String,
        deps: List<String> = emptyList(),
        artifacts: List<String> = emptyList(),
    ): String {
        // kind is fixed to "chat", and deps and artifacts default to empty lists. The POST goes
        // through sreqSafe, so 502/503 and connect failures are retried.
        val res = sreqSafe(
            "/sessions/${CloudClient.urlEnc(parentSid)}/children", "POST",
            json.encodeToString(
                CreateChildBody.serializer(),
                CreateChildBody(goal, "chat", context, deps, artifacts),
            ),
        )
        val obj = sjson(res)
        val sid = obj?.str("session_id")
        // Both a 2xx and a non-empty session_id are needed; otherwise the server's error is
        // thrown, falling back to the status text.
        if (res.isSuccessful && !sid.isNullOrEmpty()) return sid
        throw Exception(obj?.str("error") ?: stafdError(res.code))
    }

    /** 拉项目树；404 时报项目已不在。 */
    suspend fun fetchProjectTree(projectId: String): ProjectTreeDto {
        val res = sreq("/projects/${CloudClient.urlEnc(projectId)}/tree")
        // 404 gets its own message. Any other status whose body parses as an object goes on to
        // decoding as a tree.
        if (res.code == 404) { res.close(); throw Exception("项目已经不在了") }
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(ProjectTreeDto.serializer(), obj)
    }

    /** chat 会话：历史消息 + 最后事件 seq（无事件 -1）。 */
    suspend fun fetchChatSession(sid: String): Pair<List<ChatMessage>, Long> {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        if (res.code == 404) { res.close(); throw Exception("这场会话已经不在了") }
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        // Messages come from chat.messages, and a missing chat or messages gives an empty list. A
        // chat value that is not an object throws.
        val messages = obj["chat"]?.jsonObject?.get("messages")?.let {
            json.decodeFromJsonElement(ListSerializer(ChatMessage.serializer()), it)
        } ?: emptyList()
        val events = obj["events"]?.let {
            json.decodeFromJsonElement(ListSerializer(EventSeq.serializer()), it)
        } ?: emptyList()
        // The seq comes from the last event in the order the server sent, not the largest seq; no
        // events gives -1.
        return messages to (events.lastOrNull()?.seq ?: -1L)
    }

    /** 拉 chat 会话列表（GET /sessions，只留有 id 且 kind=chat 的）。 */
    suspend fun listChatSessions(): List<ChatSessionFull> {
        val res = sreq("/sessions")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        // GET /sessions answers with a top-level array, so the body is read as text and decoded as
        // a list directly; sjson accepts only objects.
        val body = res.use { it.body?.string() }
        if (body.isNullOrEmpty()) return emptyList()
        // A decoding failure throws. Entries without an id, or whose kind is not "chat", are
        // dropped.
        return json.decodeFromString(ListSerializer(ChatSessionFull.serializer()), body)
            .filter { it.id != null && it.kind == "chat" }
    }

    /** 拉全部会话（任意 kind，不过滤）。 */
    suspend fun listAllSessions(): List<ChatSessionFull> {
        val res = sreq("/sessions")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        val body = res.use { it.body?.string() }
        if (body.isNullOrEmpty()) return emptyList()
        // Same parsing as listChatSessions, without the id and kind filter.
        return json.decodeFromString(ListSerializer(ChatSessionFull.serializer()), body)
    }

    /** 单场会话快照（GET /sessions/{id}）；404 → null，解析失败也 → null。 */
    suspend fun fetchSessionBrief(sid: String): ChatSessionFull? {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        if (res.code == 404) { res.close(); return null }
        // The body is parsed before the status check, so a non-2xx reply throws the status message
        // whether or not its body is JSON. A 2xx that fails to decode gives null.
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(stafdError(res.code))
        return runCatching {
            json.decodeFromJsonElement(ChatSessionFull.serializer(), obj)
        }.getOrNull()
    }

    /**
     * 删一条 staffd 会话。会话还在忙 → staffd 回 409 → 抛异常让调用方提示"等他回完再删"，**不**强删。
     */
    suspend fun deleteChatSession(sid: String) {
        // use closes the response on every path, including the 409 and other throws; the body is
        // never read.
        sreq("/sessions/${CloudClient.urlEnc(sid)}", "DELETE").use { res ->
            if (res.code == 409) throw Exception("小元还在这场会话里忙着，等他回完再删")
            if (!res.isSuccessful) throw Exception(stafdError(res.code))
        }
    }

    /** 远程额度：读 staffd 的额度快照 /usage。 */
    suspend fun fetchUsage(): UsageView {
        val res = sreq("/usage")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        // A 2xx whose body is not a JSON object also throws, with the status.
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(UsageView.serializer(), o)
    }

    // ─── 项目 CRUD ───

    /** 列出 staffd 上登记的项目。 */
    suspend fun listProjects(): List<ProjectDto> {
        val res = sreq("/projects")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        // A 2xx with an unreadable body or no projects key gives an empty list.
        val o = sjson(res) ?: return emptyList()
        val arr = o["projects"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ProjectDto.serializer()), arr)
    }

    /**
     * 登记新项目。`device_name` 和 `share` 为空时不发。
     *
     * 失败时优先抛响应体带的 `error`，没有再抛状态码对应的错误，调用方展示。
     */
    suspend fun createProject(
        name: String,
        source: String,
        deviceName: String,
        share: String,
        path: String,
    ): ProjectDto {
        // Values are JSON-escaped by buildJsonObject. An empty device name or share leaves its key
        // out, while name, source and path are always sent, even when empty.
        val body = buildJsonObject {
            put("name", JsonPrimitive(name))
            put("source", JsonPrimitive(source))
            if (deviceName.isNotEmpty()) put("device_name", JsonPrimitive(deviceName))
            if (share.isNotEmpty()) put("share", JsonPrimitive(share))
            put("path", JsonPrimitive(path))
        }.toString()
        val res = sreq("/projects", "POST", body)
        val o = sjson(res)
        // Decoding errors become null, so they take the same error path as a bad status; a decoded
        // project with an empty id is rejected too.
        val dto = o?.let { runCatching { json.decodeFromJsonElement(ProjectDto.serializer(), it) }.getOrNull() }
        if (!res.isSuccessful || dto == null || dto.id.isEmpty()) {
            throw Exception(o?.str("error") ?: stafdError(res.code))
        }
        return dto
    }

    /** 列出一个项目下的所有 agent session。 */
    suspend fun projectSessions(projectId: String): List<AgentSessionDto> {
        val res = sreq("/projects/${CloudClient.urlEnc(projectId)}/sessions")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        val o = sjson(res) ?: return emptyList()
        val arr = o["sessions"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(AgentSessionDto.serializer()), arr)
    }

    /**
     * 删项目。项目下还有对话在跑 → staffd 回 409 → 抛异常提示先停，不强删。
     */
    suspend fun deleteProject(projectId: String) {
        sreq("/projects/${CloudClient.urlEnc(projectId)}", "DELETE").use { res ->
            if (res.code == 409) throw Exception("项目下还有对话在跑，先停掉再删项目")
            if (!res.isSuccessful) throw Exception(stafdError(res.code))
        }
    }

    // ─────────────────────────── 编排 agent 会话（staffd 路线）───────────────────────────

    /** POST /sessions kind=agent，建一场 agent 会话并把 text 作为 goal 传入。返新会话 id。
     *  brain 非 null 时作 "brain" 字段并入建会话体；images 非空时作 "images" 数组并入。
     *  [contract] 非空时作 "work_order" 字段并入建会话体。 */
    suspend fun createAgentSession(
        projectId: String,
        text: String,
        brain: JsonObject?,
        images: List<String>?,
        contract: JsonObject? = null,
    ): String {
        val body = buildJsonObject {
            put("goal", JsonPrimitive(text))
            put("kind", JsonPrimitive("agent"))
            put("project_id", JsonPrimitive(projectId))
            if (brain != null) put("brain", brain)
            // Null or empty images leave the key out; otherwise each entry becomes a JSON string,
            // in order.
            if (!images.isNullOrEmpty()) put("images", JsonArray(images.map { JsonPrimitive(it) }))
            if (contract != null) put("work_order", contract)
        }
        // Through sreqSafe, so a 502/503 or connect failure can resend the creation up to twice.
        val res = sreqSafe("/sessions", "POST", body.toString())
        val o = sjson(res)
        val sid = o?.let { it.str("session_id") }
        if (!res.isSuccessful || sid.isNullOrEmpty()) throw Exception(o?.let { it.str("error") } ?: stafdError(res.code))
        return sid
    }

    /** POST /sessions/{id}/brain：设置会话的大脑（null 时发送 JSON null）。 */
    suspend fun setSessionBrain(sessionId: String, brain: JsonObject?) {
        // A null brain sends "brain": null explicitly, so the key is always present.
        val body = buildJsonObject { put("brain", brain ?: JsonNull) }
        val res = sreqSafe("/sessions/${CloudClient.urlEnc(sessionId)}/brain", "POST", body.toString())
        val o = sjson(res)
        // Only the status decides success; a 2xx returns normally whatever its body holds.
        if (!res.isSuccessful) throw Exception(o?.let { it.str("error") } ?: stafdError(res.code))
    }

    /** GET /sessions/{id}/screens/{name}：取某会话的截图，返回回复里的 data 字段。 */
    suspend fun fetchSessionScreen(sid: String, name: String): String {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}/screens/${CloudClient.urlEnc(name)}")
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        // The body is parsed before the status check, so an error reply must itself be a JSON
        // object to surface its error field. A non-object reply throws the status message, and a
        // 2xx without data throws.
        if (!res.isSuccessful) throw Exception(o.str("error") ?: stafdError(res.code))
        return o.str("data") ?: throw Exception("截图回话不认识")
    }

    /** 拉会话快照 → (事件, 最后事件 seq)；没有事件时 seq 为 -1。 */
    suspend fun fetchAgentSession(sid: String): Pair<List<StaffdEvent>, Long> {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        if (res.code == 404) { res.close(); throw Exception("这场任务已经不在了") }
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        // 整串解析 events；解析失败时按空列表处理。
        val events = o["events"]?.let { el ->
            runCatching { json.decodeFromJsonElement(ListSerializer(StaffdEvent.serializer()), el) }.getOrNull()
        } ?: emptyList()
        // The seq of the last listed event. It is -1 when the list is empty, and also when
        // decoding failed: one malformed event empties the whole list.
        val lastSeq = events.lastOrNull()?.seq ?: -1L
        return Pair(events, lastSeq)
    }

    /** GET /sessions/{id}/artifacts/raw?path=…：不走 sjson，自行读整段回复。
     *  成功返回 JSON 对象；失败抽 error 文案抛，非对象回复抛不认识。 */
    @Throws(IOException::class)
    suspend fun fetchArtifactRaw(sid: String, path: String): JsonObject {
        // A GET through sreqSafe, so it gets sreq's 429 retry plus the 502/503 and connect
        // retries. The file path is URL-encoded as a query value.
        val res = sreqSafe("/sessions/${CloudClient.urlEnc(sid)}/artifacts/raw?path=${CloudClient.urlEnc(path)}", "GET")
        res.use { r ->
            val body = r.body?.string()
            // On failure the error text is used only if the body is a JSON object with an error
            // field; otherwise the status message is thrown.
            if (!r.isSuccessful) {
                val msg = body?.let { runCatching { json.parseToJsonElement(it).jsonObject.str("error") }.getOrNull() }
                throw Exception(msg ?: stafdError(r.code))
            }
            // Only a JSON object is accepted. An array, a bare string or unparseable text all end
            // in the same exception.
            return body?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() } as? JsonObject
                ?: throw Exception("文件回话不认识")
        }
    }

    /** POST /sessions/<sid>/chat — kick off a turn. */
    suspend fun sendAgent(sid: String, text: String, images: List<String>? = null) {
        // ifEmpty turns an empty list into null, and the shared json omits null properties, so no
        // images key is sent in that case.
        val body = json.encodeToString(
            SendChatBody.serializer(),
            SendChatBody(text, images = images?.ifEmpty { null }),
        )
        // use closes the response on success too, and a 2xx body is never read.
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
        // Plain sreq: a stop is not retried on 502/503 or connect errors, unlike sendAgent.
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
        // The Call is built up front. Without a bearer it is never executed, and the synthetic 401
        // goes straight to recovery.
        var call = eventsCall(sid)
        var resp = if (cloud.bearer() != null) call.executeSuspended() else unsigned401()
        if (resp.code == 401) {
            resp.close()
            if (cloud.tryRecover()) {
                // A fresh Call is required because an OkHttp Call can be executed only once.
                call = eventsCall(sid)
                resp = call.executeSuspended()
            } else {
                // A failed recovery throws the 401 message. A 401 after a successful recovery is
                // caught by the status check below.
                throw Exception(stafdError(401))
            }
        }
        if (!resp.isSuccessful) {
            resp.close()
            throw Exception(stafdError(resp.code))
        }
        resp.use { r ->
            val stream = r.body!!.byteStream()
            // Reads until the stream ends or the call is cancelled, with no reconnect here. On
            // streamHttp, a read that waits longer than 45 s fails with a timeout.
            stream.use { s ->
                val reader = BufferedReader(InputStreamReader(s, Charsets.UTF_8))
                // The reader invokes the first callback to cancel the in-flight call.
                reader.readSseStreamCancellable({ call.cancel() }) { payload ->
                    val event = try {
                        // Each data payload is decoded straight into a StaffdEvent. Non-JSON
                        // frames, such as a [DONE] marker, fail to decode and are skipped.
                        json.decodeFromString(StaffdEvent.serializer(), payload)
                    } catch (e: Exception) {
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
        // streamHttp's 45 s read timeout replaces the base client's unlimited one for this stream.
        return streamHttp.newCall(builder.build())
    }

    // For GET /digest/feed_items — one channel, a comma-joined subs union, or both.
    suspend fun fetchFeedPage(
        subscriptionId: String? = null,
        limit: Int = 40,
        offset: Int = 0,
        channel: String? = null,
        subs: List<String>? = null,
        watchUser: String? = null,
    ): FeedPage {
        // Parameters are added in a fixed order, and null or empty values are left out. With only
        // subscriptionId s1 the query is limit=40&offset=0 followed by subscription_id= and urlEnc
        // of s1.
        val q = mutableListOf("limit=$limit", "offset=$offset")
        if (!subscriptionId.isNullOrEmpty()) q += "subscription_id=${CloudClient.urlEnc(subscriptionId)}"
        if (!channel.isNullOrEmpty()) q += "channel=$channel"
        // subs are joined with commas before encoding, so ["a","b"] is sent as the encoded form of
        // "a,b".
        if (!subs.isNullOrEmpty()) q += "subs=${CloudClient.urlEnc(subs.joinToString(","))}"
        if (!watchUser.isNullOrEmpty()) q += "watch_user=${CloudClient.urlEnc(watchUser)}"
        val path = "/digest/feed_items?" + q.joinToString("&")
        val resp = sreq(path)
        // Any JSON object reply is decoded as a FeedPage regardless of status; only an unparseable
        // body throws.
        return sjson(resp)?.let { json.decodeFromJsonElement(FeedPage.serializer(), it) }
            ?: throw Exception(stafdError(resp.code))
    }

    // ── Digest watch ─────────────────────────────────────────────────────
    suspend fun closeWatchWithSummary(watchId: String?, watchUser: String?): WatchCloseResult {
        // Null ids become empty strings, so both fields are always present in the body.
        val body = json.encodeToString(CloseWatchBody.serializer(),
            CloseWatchBody(watchId.orEmpty(), watchUser.orEmpty()))
        val resp = sreq("/digest/watch/close", "POST", body)
        val o = sjson(resp)
        // Fails in three cases: a non-2xx status, an unparseable body, or an error key present
        // even on a 2xx.
        if (!resp.isSuccessful || o == null || o.str("error") != null)
            throw Exception(o?.let { it.str("error") } ?: stafdError(resp.code))
        return json.decodeFromJsonElement(WatchCloseResult.serializer(), o)
    }

    // ── Home Node (GET /homenode/status) ─────────────────────────────────
    // Returns null on any failure instead of throwing.
    suspend fun homenodeStatus(): HomeNodePanel? {
        val resp = sreq("/homenode/status")
        // A non-2xx status, an unparseable body and a decode failure all give null. Exceptions
        // raised by the request itself are not caught here.
        if (!resp.isSuccessful) { resp.close(); return null }
        val o = sjson(resp) ?: return null
        return runCatching { json.decodeFromJsonElement(HomeNodePanel.serializer(), o) }.getOrNull()
    }

    // Probe the home node (POST /homenode/test); with no type the body is an
    // empty JSON object. Unlike the status read above, a failure here throws.
    suspend fun homenodeTest(type: String? = null): HomeNodeTestResult {
        // With a type, a TestTypeBody is sent; otherwise the literal {}.
        val body = if (!type.isNullOrEmpty())
            json.encodeToString(TestTypeBody.serializer(), TestTypeBody(type)) else "{}"
        val resp = sreq("/homenode/test", "POST", body)
        val o = sjson(resp) ?: throw Exception(stafdError(resp.code))
        if (!resp.isSuccessful) throw Exception(o.str("error") ?: stafdError(resp.code))
        // Fields are read loosely. ok is true only when its text is "true". count and keys accept
        // 3 or "3" and are null when missing or not an integer. error is kept even on a 2xx.
        return HomeNodeTestResult(
            o["ok"]?.jsonPrimitive?.content == "true",
            o.str("via"),
            o["count"]?.let { runCatching { it.jsonPrimitive.content.toInt() }.getOrNull() },
            o["keys"]?.let { runCatching { it.jsonPrimitive.content.toInt() }.getOrNull() },
            o.str("error"),
        )
    }

    // GET /homenode/my — an empty HomeNodeMy on any failure.
    suspend fun homenodeMy(): HomeNodeMy {
        val resp = sreq("/homenode/my")
        if (!resp.isSuccessful) { resp.close(); return HomeNodeMy() }
        val o = sjson(resp) ?: return HomeNodeMy()
        // A non-2xx status, an unparseable body and a decode failure all fall back to an empty
        // HomeNodeMy.
        return runCatching { json.decodeFromJsonElement(HomeNodeMy.serializer(), o) }.getOrDefault(HomeNodeMy())
    }

    suspend fun homenodeUnbind(name: String) {
        val body = buildJsonObject { put("name", name) }
        val res = sreq("/homenode/unbind", "POST", body.toString())
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        // Success is decided by status alone, but even an error reply must be a JSON object to
        // surface its error field.
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
    }

    // homenode 파일 작업. 성공하면 result 객체를 반환.
    suspend fun homenodeFs(op: String, args: Map<String, JsonElement> = emptyMap()): JsonObject {
        // op is put first and args after, so an args entry keyed "op" replaces the op value.
        val map = buildJsonObject { put("op", op); args.forEach { (k, v) -> put(k, v) } }
        val res = sreq("/homenode/fs", "POST", map.toString())
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
        // Success needs a 2xx status and ok text of "true". A 2xx with ok false or missing throws
        // the error field or a generic message.
        val ok = obj["ok"]?.let { runCatching { it.jsonPrimitive.content == "true" }.getOrDefault(false) } ?: false
        if (!ok) throw Exception(obj.str("error") ?: "执行失败")
        // A missing result gives an empty object; a result that is not an object throws from
        // jsonObject.
        return obj["result"]?.jsonObject ?: JsonObject(emptyMap())
    }

    // 클라우드 디스크 파일 작업. 성공하면 ok 를 뺀 응답을 그대로 반환.
    suspend fun cloudDiskFs(op: String, args: Map<String, JsonElement> = emptyMap()): JsonObject {
        val map = buildJsonObject { put("op", op); args.forEach { (k, v) -> put(k, v) } }
        val res = sreq("/clouddisk/fs", "POST", map.toString())
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
        val ok = obj["ok"]?.let { runCatching { it.jsonPrimitive.content == "true" }.getOrDefault(false) } ?: false
        if (ok) {
            // Returns every reply key except ok, in the server's order.
            return buildJsonObject { obj.filterKeys { it != "ok" }.forEach { (k, v) -> put(k, v) } }
        }
        throw Exception(obj.str("error") ?: "执行失败")
    }

    // 클라우드 디스크 (used, quota) 반환. 값이 없거나 읽을 수 없으면 0.
    suspend fun cloudDiskUsage(): Pair<Long, Long> {
        val res = sreq("/clouddisk/usage")
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
        // Each value must parse as a whole Long: 1024 and "1024" both work, while a missing key,
        // 1.5 or text gives 0.
        fun lng(k: String): Long =
            obj[k]?.let { runCatching { it.jsonPrimitive.content.toLong() }.getOrDefault(0L) } ?: 0L
        return lng("used") to lng("quota")
    }

    private fun execResult(o: JsonObject?): ExecResult {
        // ok is true only when the primitive text is "true"; a null object, a missing key or a
        // non-primitive value gives false.
        val ok = o?.get("ok")?.let { runCatching { it.jsonPrimitive.content == "true" }.getOrDefault(false) } == true
        return ExecResult(ok, o?.let { it.str("note") }, o?.let { it.str("warn") }, o?.let { it.str("error") })
    }

    suspend fun confirmExec(execId: String): ExecResult {
        val res = sreq("/exec/email/${CloudClient.urlEnc(execId)}/confirm", "POST")
        // The code is read before sjson closes the response. The status itself is not checked: a
        // JSON error reply is mapped through execResult, and only an unparseable body gets the
        // status message.
        val code = res.code
        val obj = sjson(res)
        if (obj == null) return ExecResult(error = stafdError(code))
        return execResult(obj)
    }

    // The members below send the cancel and confirm requests for executions and monitors and
    // manage recurring tasks, turning each server reply into a result.
    // ---- execution ----

    suspend fun cancelExec(execId: String): ExecResult {
        // Same pattern as confirmExec, on the cancel endpoint.
        val res = sreq("/exec/email/${CloudClient.urlEnc(execId)}/cancel", "POST")
        val st = res.code
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    suspend fun confirmMonitor(monitorId: String): ExecResult {
        // Same pattern as confirmExec, on the monitor confirm endpoint.
        val res = sreq("/exec/monitor/${CloudClient.urlEnc(monitorId)}/confirm", "POST")
        val st = res.code
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    suspend fun cancelMonitor(monitorId: String): ExecResult {
        // Same pattern as confirmExec, on the monitor cancel endpoint.
        val res = sreq("/exec/monitor/${CloudClient.urlEnc(monitorId)}/cancel", "POST")
        val st = res.code
        val j = sjson(res) ?: return ExecResult(error = stafdError(st))
        return execResult(j)
    }

    /** Confirms a managed monitor registration; a 409 (already confirmed) throws NetErr.Conflict. */
    suspend fun managedMonitorConfirm(regId: String) {
        // 409 is singled out as NetErr.Conflict so callers can tell it apart; other failures throw
        // a plain Exception.
        sreq("/monitors/${CloudClient.urlEnc(regId)}/confirm", "POST").use { res ->
            if (res.code == 409) throw NetErr.Conflict(stafdError(res.code))
            if (!res.isSuccessful) throw Exception(stafdError(res.code))
        }
    }

    /** Deletes a managed monitor registration. */
    suspend fun managedMonitorDelete(regId: String) {
        // use closes the response on every path, and the body is never read.
        sreq("/monitors/${CloudClient.urlEnc(regId)}", "DELETE").use { res ->
            if (!res.isSuccessful) throw Exception(stafdError(res.code))
        }
    }

    // ---- recurring ----

    /** Creates a recurring task from a session id; returns the new task id. */
    suspend fun recurringFromSession(sid: String, intervalSecs: Long): Result<String> = runCatching {
        // interval_secs is sent as a JSON number.
        val body = buildJsonObject { put("interval_secs", JsonPrimitive(intervalSecs)) }.toString()
        val res = sreq(
            "/recurring/from-session/${CloudClient.urlEnc(sid)}", "POST", body
        )
        val j = sjson(res) ?: error(stafdError(res.code))
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
        // A missing task, a task that is not an object, or a task without an id all give ""
        // instead of failing.
        val taskObj = j["task"]
        (taskObj as? JsonObject)?.str("id") ?: ""
    }

    /** Lists recurring tasks (summary objects). */
    suspend fun listRecurring(): Result<List<JsonObject>> = runCatching {
        val res = sreq("/recurring", "GET")
        val j = sjson(res) ?: error(stafdError(res.code))
        // ok must be "true". Then any entry of tasks that is not an object is dropped, and a
        // missing or non-array tasks gives an empty list.
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
        (j["tasks"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    }

    /** Pauses (resume=false) or resumes a recurring task. */
    suspend fun recurringSetEnabled(id: String, resume: Boolean): Result<Unit> = runCatching {
        // resume=true posts to the resume endpoint and false to pause.
        val op = if (resume) "resume" else "pause"
        val res = sreq("/recurring/${CloudClient.urlEnc(id)}/$op", "POST")
        val j = sjson(res) ?: error(stafdError(res.code))
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
    }

    /** Cancels a recurring task (POST /recurring/<proposalId>/cancel). */
    suspend fun cancelRecurring(proposalId: String): Result<Unit> = runCatching {
        // Any failure, including an unparseable body, surfaces as a failed Result rather than a
        // throw.
        val res = sreq("/recurring/${CloudClient.urlEnc(proposalId)}/cancel", "POST")
        val j = sjson(res) ?: error(stafdError(res.code))
        if (j.str("ok") != "true") error(j.str("error") ?: stafdError(res.code))
    }
}

/** 普通转写（transcribeWavStream 的回落）：整句 POST /asr，multipart 同 /asr/stream，回 {text} 或 {error}。 */
internal suspend fun transcribeWavBody(wav: ByteArray, client: StaffdClient): String {
    // Same multipart shape as transcribeWavStream: one part named file, with filename voice.wav
    // and type audio/wav.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "voice.wav", wav.toRequestBody("audio/wav".toMediaType()))
        .build()
    // sreqBody supplies the bearer and a single 401 retry, and use closes the reply. A null body
    // or a non-object reply becomes null and fails on the next step.
    val o = client.sreqBody("/asr", body).use { r -> runCatching { client.json.parseToJsonElement(r.body!!.string()).jsonObject }.getOrNull() }
    // Success is decided by the text field alone, whatever the status. Otherwise the error field
    // is thrown, or a generic message if it is missing.
    val text = o?.get("text")?.jsonPrimitive?.content ?: throw Exception(o?.get("error")?.jsonPrimitive?.content ?: "转写没成")
    // Trimmed first and then normalized, in the same order as the stream's final text.
    return WakeWord.normalize(text.trim())
}
