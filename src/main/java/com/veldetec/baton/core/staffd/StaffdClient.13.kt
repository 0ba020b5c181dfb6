package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.ExecResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StaffdClient {

    suspend fun homenodeUnbind(name: String) {
        val body = buildJsonObject { put("name", name) }
        val res = sreq("/homenode/unbind", "POST", body.toString())
        // The body is parsed before the status is checked, so an error response can supply its own
        // "error" text. A body that is not JSON throws a status-only error, even on success.
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
    }

    // homenode 파일 작업. 성공하면 result 객체를 반환.
    suspend fun homenodeFs(op: String, args: Map<String, JsonElement> = emptyMap()): JsonObject {
        // Entries from args are put after "op", so an "op" key in args replaces the op argument.
        val map = buildJsonObject { put("op", op); args.forEach { (k, v) -> put(k, v) } }
        val res = sreq("/homenode/fs", "POST", map.toString())
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
        // Only a primitive whose content is "true" counts. A missing, false or non-primitive "ok"
        // fails the call.
        val ok = obj["ok"]?.let { runCatching { it.jsonPrimitive.content == "true" }.getOrDefault(false) } ?: false
        if (!ok) throw Exception(obj.str("error") ?: "执行失败")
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
            return buildJsonObject { obj.filterKeys { it != "ok" }.forEach { (k, v) -> put(k, v) } }
        }
        throw Exception(obj.str("error") ?: "执行失败")
    }

    // 클라우드 디스크 (used, quota) 반환. 값이 없거나 읽을 수 없으면 0.
    suspend fun cloudDiskUsage(): Pair<Long, Long> {
        val res = sreq("/clouddisk/usage")
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        if (!res.isSuccessful) throw Exception(obj.str("error") ?: stafdError(res.code))
        // Missing, non-numeric or fractional values read as 0, so "1.5" gives 0.
        fun lng(k: String): Long =
            obj[k]?.let { runCatching { it.jsonPrimitive.content.toLong() }.getOrDefault(0L) } ?: 0L
        return lng("used") to lng("quota")
    }

    private fun execResult(o: JsonObject?): ExecResult {
        val ok = o?.get("ok")?.let { runCatching { it.jsonPrimitive.content == "true" }.getOrDefault(false) } == true
        return ExecResult(ok, o?.let { it.str("note") }, o?.let { it.str("warn") }, o?.let { it.str("error") })
    }

    suspend fun confirmExec(execId: String): ExecResult {
        // The id is URL-encoded so a "/" in it cannot change the path.
        val res = sreq("/exec/email/${CloudClient.urlEnc(execId)}/confirm", "POST")
        val code = res.code
        val obj = sjson(res)
        // Never throws. HTTP status is ignored, and success comes only from "ok" in the body.
        if (obj == null) return ExecResult(error = stafdError(code))
        return execResult(obj)
    }
}
