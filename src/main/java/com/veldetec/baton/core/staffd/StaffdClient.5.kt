package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.net.readSseStreamCancellable
import com.veldetec.baton.core.voice.WakeWord
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class StaffdClient(
    private val cloud: CloudClient,
    private val json: Json,
) {

    /**
     * 流式语音转写 —— 整句发 /asr/stream（SSE 流出部分转写，ok=true 时为最终结果），
     * onDelta 在转写过程中流出半句字幕。未登录/不支持/请求失败 回落 transcribeWav（普通转写）。
     */
    suspend fun transcribeWavStream(wav: ByteArray, onDelta: (String) -> Unit): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "voice.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .build()
        // 未登录直接普通转写
        if (cloud.bearer() == null) return transcribeWav(wav)
        var (call, resp) = rawBodyCall("/asr/stream", body)
        // On 401 the first response is closed and the request is retried once, only if recovery
        // succeeds. The same body is sent again, so it is built before the branch.
        if (resp.code == 401) { resp.close(); if (cloud.tryRecover()) { val r2 = rawBodyCall("/asr/stream", body); call = r2.first; resp = r2.second } }
        if (!resp.isSuccessful || !(resp.header("content-type") ?: "").contains("text/event-stream")) {
            // 服务端没开/不支持 -> 普通转写；resp 还没被消费，关掉
            resp.close(); return transcribeWav(wav)
        }
        var final: String? = null
        resp.use { r ->
            r.body!!.byteStream().use { s ->
                val rd = BufferedReader(InputStreamReader(s, Charsets.UTF_8))
                // Cancelling targets `call`, which is reassigned on retry, so it stops the request
                // whose stream is being read.
                readSseStreamCancellable(rd, { call.cancel() }) { data ->
                    if (data == "[DONE]") return@readSseStreamCancellable
                    // Lines that are not JSON objects are skipped instead of ending the stream.
                    val o = try { json.parseToJsonElement(data).jsonObject } catch (_: Exception) { return@readSseStreamCancellable }
                    // A frame without "ok" is a partial result. A later "ok=true" frame overwrites
                    // `final`. An "ok=false" frame throws, and `use` closes the response.
                    when (str(o, "ok")) {
                        "true" -> final = WakeWord.normalize((str(o, "text") ?: "").trim())
                        "false" -> throw Exception(str(o, "error") ?: "转写没成")
                        else -> if (str(o, "text") != null) onDelta(str(o, "text")!!)
                    }
                }
            }
        }
        // final 在回调里被赋值；无 final 视为流中断，抛错
        return final ?: throw Exception("转写流中断，再试一次")
    }

}
