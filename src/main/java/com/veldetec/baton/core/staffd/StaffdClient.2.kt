package com.veldetec.baton.core.staffd

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StaffdClient {
    /**
     * Unknown keys and omitted nulls do not fail decoding of AttentionItem.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** 验收工单：POST /sessions/{id}/accept，返回服务端给出的 status（缺失时为空串）。 */
    suspend fun acceptWorkorder(sessionId: String): Result<String> = runCatching {
        val res = sreq("/sessions/$sessionId/accept", method = "POST", "{}")
        val obj = sjson(res) ?: error(stafdError(res.code))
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
        // Example: a"b plus newline plus c becomes a'b c. Only \n is folded; a \r or tab stays and
        // is escaped by JsonPrimitive.
        val safe = reason.replace("\"", "'").replace("\n", " ")
        // JsonPrimitive renders as a quoted, escaped JSON string, so no quotes are added here.
        val body = "{\"reason\":${JsonPrimitive(safe)}}"
        val res = sreq("/sessions/$sessionId/rework", method = "POST", body)
        val obj = sjson(res) ?: error(stafdError(res.code))
        if (obj.str("ok") != "true") error("服务端拒收退回")
        Unit
    }

    /** GET /sessions/{id}/deliverables，JsonObject 原样返回。 */
    suspend fun listDeliverables(sessionId: String): Result<JsonObject> = runCatching {
        val res = sreq("/sessions/$sessionId/deliverables", method = "GET")
        sjson(res) ?: error(stafdError(res.code))
    }

    /**
     * 通知中心拉取：GET /attention。非 200 时关闭响应并抛错；
     * 响应体解析不出或没有 items 时返回空表，否则解码 items。
     */
    suspend fun fetchAttention(): List<AttentionItem> {
        val res = sreq("/attention", method = "GET")
        // Only 200 is accepted here. The response is closed before throwing because nothing else
        // reads it.
        if (res.code != 200) {
            res.close()
            error(stafdError(res.code))
        }
        // An unparseable body or missing items gives an empty list, not an error.
        val obj = sjson(res) ?: return emptyList()
        val items = obj["items"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(AttentionItem.serializer()), items)
    }

}
