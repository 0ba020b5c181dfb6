package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.net.readSseStreamCancellable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class StaffdClient(
    private val cloud: CloudClient,
    private val json: Json,
    private val http: OkHttpClient,
) {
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
        // Fails before any request is sent when there is no login.
        if (cloud.bearer() == null) throw Exception("没登录，先登录再聊")
        var withSid = sid.isNotEmpty()
        // sid 只在 includeSid 时带；context 空就不带。
        fun body(includeSid: Boolean) = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("text", text)
                put("cap", "voice2")
                if (includeSid) put("sid", sid)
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
        var (call, resp) = rawBodyCall("/voice/chat", body(withSid))
        // Only one token recovery and one resend; a second 401 goes to the failure path.
        if (resp.code == 401) {
            resp.close()
            if (cloud.tryRecover()) {
                val pair = rawBodyCall("/voice/chat", body(withSid))
                call = pair.first; resp = pair.second
            }
        }
        // Retried only when a sid was sent and the error body says session not found, and then at
        // most once, without the sid.
        if (resp.code == 404 && withSid) {
            val errText = resp.use { it.body?.string() }.orEmpty()
            if (errText.contains("session not found")) {
                withSid = false
                val pair = rawBodyCall("/voice/chat", body(false))
                call = pair.first; resp = pair.second
            }
        }
        // Snapshot of the call whose response gets streamed, so the cancel hook targets the
        // retried call rather than the first one.
        val httpCall = call
        if (resp.code == 409) {
            val errText = resp.use { it.body?.string() }.orEmpty()
            return VoiceFastReply.Busy(failText(errText, resp.code))
        }
        if (!resp.isSuccessful) {
            throw Exception(failText(resp.use { it.body?.string() }, resp.code))
        }
        val ct = resp.header("content-type").orEmpty()
        if (ct.isEmpty() || !ct.contains("text/event-stream")) {
            // 回的不是 SSE：不朗读，直接报错。
            resp.close()
            throw Exception("快车道没流回来，再试一次")
        }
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
                    when (ev.str("t")) {
                        "sid" -> sessionID = ev.str("sid").orEmpty()
                        "delta" -> {
                            val d = ev.str("text").orEmpty()
                            // The raw text is accumulated for the final answer; only the callback
                            // copy is normalized.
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
        // Copied to a val because the lambda-captured var cannot be smart-cast; a stream ending
        // without a done or escalate frame throws below.
        val result = fast
        // 没收到 done/escalate 就算断流。
        return result ?: throw Exception("快车道流中断，再试一次")
    }

    /** GET /healthz：先把连接热起来，结果不管。 */
    fun preheat() {
        http.newCall(Request.Builder().url(url("/healthz")).get().build())
            .enqueue(object : Callback {
                // 预热失败不要紧。
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    // Closed to release the connection back to the pool.
                    response.close()
                }
            })
    }
}
