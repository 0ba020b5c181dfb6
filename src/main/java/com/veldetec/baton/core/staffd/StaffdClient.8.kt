package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class StaffdClient(val json: Json) {

    /** 在父会话下派生一场子 CHAT 会话，返回新会话 id。 */
    suspend fun createChildSession(
        parentSid: String,
        goal: String,
        context: String?,
        deps: List<String>,
        artifacts: List<String>,
    ): String {
        val res = sreqSafe(
            "/sessions/${CloudClient.urlEnc(parentSid)}/children", "POST",
            json.encodeToString(
                CreateChildBody.serializer(),
                CreateChildBody(goal, "chat", context, deps, artifacts),
            ),
        )
        val obj = sjson(res)
        val sid = obj?.str("session_id")
        // Success needs both a 2xx status and a non-empty session_id; otherwise the body's "error"
        // text is preferred over the status-code message.
        if (res.isSuccessful && !sid.isNullOrEmpty()) return sid
        throw Exception(obj?.str("error") ?: stafdError(res.code))
    }

    /** 拉项目树；404 时报项目已不在。 */
    suspend fun fetchProjectTree(projectId: String): ProjectTreeDto {
        val res = sreq("/projects/${CloudClient.urlEnc(projectId)}/tree")
        if (res.code == 404) { res.close(); throw Exception("项目已经不在了") }
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(ProjectTreeDto.serializer(), obj)
    }

    /** chat 会话：历史消息 + 最后事件 seq（无事件 -1）。 */
    suspend fun fetchChatSession(sid: String): Pair<List<ChatMessage>, Long> {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        if (res.code == 404) { res.close(); throw Exception("这场会话已经不在了") }
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        // A missing "chat" object or "messages" array gives an empty history, not an error.
        val messages = obj["chat"]?.jsonObject?.get("messages")?.let {
            json.decodeFromJsonElement(ListSerializer(ChatMessage.serializer()), it)
        } ?: emptyList()
        val events = obj["events"]?.let {
            json.decodeFromJsonElement(ListSerializer(EventSeq.serializer()), it)
        } ?: emptyList()
        // Takes the seq of the last event in list order, e.g. seqs [3, 7, 9] give 9; no events
        // give -1.
        return messages to (events.lastOrNull()?.seq ?: -1L)
    }

    /** 拉 chat 会话列表（GET /sessions，只留有 id 且 kind=chat 的）。 */
    suspend fun listChatSessions(): List<ChatSessionFull> {
        val res = sreq("/sessions")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        val body = res.use { it.body?.string() }
        // An empty body means no sessions rather than a decode failure.
        if (body.isNullOrEmpty()) return emptyList()
        return json.decodeFromString(ListSerializer(ChatSessionFull.serializer()), body)
            .filter { it.id != null && it.kind == "chat" }
    }

    /** 拉全部会话（任意 kind，不过滤）。 */
    suspend fun listAllSessions(): List<ChatSessionFull> {
        val res = sreq("/sessions")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        val body = res.use { it.body?.string() }
        if (body.isNullOrEmpty()) return emptyList()
        return json.decodeFromString(ListSerializer(ChatSessionFull.serializer()), body)
    }

    /** 单场会话快照（GET /sessions/{id}）；404 → null，解析失败也 → null。 */
    suspend fun fetchSessionBrief(sid: String): ChatSessionFull? {
        val res = sreq("/sessions/${CloudClient.urlEnc(sid)}")
        if (res.code == 404) { res.close(); return null }
        val obj = sjson(res) ?: throw Exception(stafdError(res.code))
        // A non-2xx reply is rejected even when its body parses as JSON, so only a successful body
        // reaches decoding.
        if (!res.isSuccessful) throw Exception(stafdError(res.code))
        // Unlike the other fetches, a body that fails to decode yields null instead of throwing.
        return runCatching {
            json.decodeFromJsonElement(ChatSessionFull.serializer(), obj)
        }.getOrNull()
    }

}
