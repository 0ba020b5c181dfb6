package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class StaffdClient(
    private val json: Json,
) {
    /** 答复注意类待确认项（POST /attention/:id/answer）。 */
    suspend fun answerAttention(
        id: String, answer: String, verdict: String,
    ): AttentionAnswerResult {
        val payload = json.encodeToString(
            AttentionAnswerReq.serializer(), AttentionAnswerReq(answer, verdict)
        )
        val res = sreq("/attention/${CloudClient.urlEnc(id)}/answer", "POST", payload)
        // Nothing reads the body on this path, so the response is closed before throwing.
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        val o = sjson(res) ?: throw IllegalStateException("小元那边没回话")
        return json.decodeFromJsonElement(AttentionAnswerResult.serializer(), o)
    }

    // === user_state ===
    suspend fun fetchUserState(): List<UserStateRow> {
        val res = sreq("/state", "GET")
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        val o = sjson(res) ?: return emptyList()
        // An empty body or a missing "rows" key means no rows, not an error.
        val el = o["rows"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(UserStateRow.serializer()), el)
    }

    suspend fun pushUserState(rows: List<UserStateRow>): Int {
        // An empty list sends no request and reports 0 applied.
        if (rows.isEmpty()) return 0
        val res = sreq("/state", "POST", json.encodeToString(UserStatePush.serializer(), UserStatePush(rows)))
        if (res.code != 200) { res.close(); throw IllegalStateException(stafdError(res.code)) }
        val o = sjson(res) ?: return 0
        // "applied" may arrive as 3 or "3"; both give 3, and a missing or non-numeric value gives
        // 0.
        return o.str("applied")?.toIntOrNull() ?: 0
    }

    /**
     * jsonPrimitive throws when the value is an object or array; runCatching turns that, like a
     * missing key, into null.
     */
    private fun JsonObject.str(k: String): String? =
        runCatching { this[k]?.jsonPrimitive?.content }.getOrNull()

    // === thread 交接 ===
    suspend fun postThreadHandoff(id: String, text: String): ThreadHandoffResult {
        val res = sreq("/threads/${CloudClient.urlEnc(id)}/handoff", "POST", json.encodeToString(HandoffBody.serializer(), HandoffBody(text)))
        // The body is read before the status check, so any 2xx with a JSON body passes, and a 2xx
        // with no body still fails.
        val o = sjson(res)
        if (!res.isSuccessful || o == null) throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(ThreadHandoffResult.serializer(), o)
    }

    // === wechat_mp resolve ===
    // 把用户粘贴的链接交给 daemon 解析出名称与 feed_url。
    suspend fun resolveWechatMp(link: String): ResolveResult {
        val res = sreq("/digest/wechat_mp/resolve", "POST", json.encodeToString(UrlBody.serializer(), UrlBody(link)))
        val o = sjson(res)
        val name = o?.str("name")
        // Success needs both a 2xx status and a non-empty name; otherwise the server's "error"
        // text is preferred over the status-code message.
        return if (res.isSuccessful && !name.isNullOrEmpty()) {
            ResolveResult(name, o?.str("feed_url"), o?.str("note"))
        } else { throw Exception(o?.str("error") ?: stafdError(res.code)) }
    }

    // === douyin_watch resolve ===
    suspend fun resolveDouyinWatch(link: String): ResolveResult {
        val res = sreq("/digest/douyin_watch/resolve", "POST", json.encodeToString(UrlBody.serializer(), UrlBody(link)))
        val o = sjson(res)
        val name = o?.str("name")
        return if (res.isSuccessful && !name.isNullOrEmpty()) {
            ResolveResult(name, o?.str("feed_url"), o?.str("note"))
        } else { throw Exception(o?.str("error") ?: stafdError(res.code)) }
    }

    /** douyin_watch 扫码登录状态（GET /digest/douyin_watch/login/status）。无响应体时返回默认状态。 */
    suspend fun douyinLoginStatus(): DouyinLoginStatus {
        val res = sreq("/digest/douyin_watch/login/status")
        val o = sjson(res) ?: return DouyinLoginStatus()
        return json.decodeFromJsonElement(DouyinLoginStatus.serializer(), o)
    }

}
