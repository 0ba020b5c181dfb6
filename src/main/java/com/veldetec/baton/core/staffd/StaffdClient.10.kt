package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Response

class StaffdClient(private val cloud: CloudClient) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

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
            if (!images.isNullOrEmpty()) put("images", JsonArray(images.map { JsonPrimitive(it) }))
            if (contract != null) put("work_order", contract)
        }
        val res = sreqSafe("/sessions", "POST", body.toString())
        val o = sjson(res)
        val sid = o?.let { it.str("session_id") }
        // A 2xx reply without a non-empty session_id also throws. The server's error text is
        // preferred, with stafdError(code) as the fallback.
        if (!res.isSuccessful || sid.isNullOrEmpty()) throw Exception(o?.let { it.str("error") } ?: stafdError(res.code))
        return sid
    }

    /** POST /sessions/{id}/brain：设置会话的大脑（null 时发送 JSON null）。 */
    suspend fun setSessionBrain(sessionId: String, brain: JsonObject?) {
        // The "brain" key is always sent. A null brain goes out as an explicit JSON null rather
        // than being left out.
        val body = buildJsonObject { put("brain", brain ?: JsonNull) }
        val res = sreqSafe("/sessions/${CloudClient.urlEnc(sessionId)}/brain", "POST", body.toString())
        val o = sjson(res)
        if (!res.isSuccessful) throw Exception(o?.let { it.str("error") } ?: stafdError(res.code))
    }

    /** GET /sessions/{id}/screens/{name}：取某会话的截图，返回回复里的 data 字段。 */
    suspend fun fetchSessionScreen(sid: String, name: String): String {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}/screens/${CloudClient.urlEnc(name)}")
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(o.str("error") ?: stafdError(res.code))
        return o.str("data") ?: throw Exception("截图回话不认识")
    }

    /** 拉会话快照 → (事件, 最后事件 seq)；没有事件时 seq 为 -1。 */
    suspend fun fetchAgentSession(sid: String): Pair<List<StaffdEvent>, Long> {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        // A 404 is handled before sjson, so this path closes the response itself and throws a
        // fixed message.
        if (res.code == 404) { res.close(); throw Exception("这场任务已经不在了") }
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        // 整串解析 events；解析失败时按空列表处理。
        val events = o["events"]?.let { el ->
            runCatching { json.decodeFromJsonElement(ListSerializer(StaffdEvent.serializer()), el) }.getOrNull()
        } ?: emptyList()
        // This takes the last decoded event's seq, not the largest, so it relies on server order.
        // Events with seq 3 then 7 give 7. No events, or a failed decode, give -1.
        val lastSeq = events.lastOrNull()?.seq ?: -1L
        return Pair(events, lastSeq)
    }

    /** GET /sessions/{id}/artifacts/raw?path=…：不走 sjson，自行读整段回复。
     *  成功返回 JSON 对象；失败抽 error 文案抛，非对象回复抛不认识。 */
    @Throws(IOException::class)
    suspend fun fetchArtifactRaw(sid: String, path: String): JsonObject {
        val res = sreqSafe("/sessions/${CloudClient.urlEnc(sid)}/artifacts/raw?path=${CloudClient.urlEnc(path)}", "GET")
        // use closes the response on every path, including the throws, and the body is read only
        // once.
        res.use { r ->
            val body = r.body?.string()
            if (!r.isSuccessful) {
                // If the error body is not a JSON object or has no error field, stafdError(code)
                // is used.
                val msg = body?.let { runCatching { json.parseToJsonElement(it).jsonObject.str("error") }.getOrNull() }
                throw Exception(msg ?: stafdError(r.code))
            }
            // A body that fails to parse, or parses to an array or primitive, throws.
            return body?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() } as? JsonObject
                ?: throw Exception("文件回话不认识")
        }
    }

}
