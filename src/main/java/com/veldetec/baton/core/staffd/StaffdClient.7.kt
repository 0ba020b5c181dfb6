package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class StaffdClient(
    private val json: Json,
) {

    /** PUT /threads/{id}/schedule：设定订阅线程的每日时点。 */
    suspend fun putThreadSchedule(id: String, atTimes: List<String>): ThreadScheduleResult {
        val path = "/threads/${CloudClient.urlEnc(id)}/schedule"
        val body = json.encodeToString(ScheduleBody.serializer(), ScheduleBody(atTimes, true))
        val resp = sreq(path, "PUT", body)
        val obj = sjson(resp) ?: throw Exception(stafdError(resp.code))
        return json.decodeFromJsonElement(ThreadScheduleResult.serializer(), obj)
    }

    /** GET /threads：订阅线程列表，缺 threads 字段时为空。 */
    suspend fun listThreads(): List<ThreadSummary> {
        val resp = sreq("/threads")
        val obj = sjson(resp) ?: throw Exception(stafdError(resp.code))
        val arr = obj["threads"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ThreadSummary.serializer()), arr)
    }

    /**
     * 会话改挂 / 断开项目：project 非空时挂到该项目（带 id + name），为空时断开挂载。
     */
    suspend fun patchInbox(sid: String, project: InboxTag?) {
        // A null project sends an explicit JSON null for inbox_project, which detaches the session
        // rather than leaving the field out.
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
        val resp = sreqSafe("/sessions/$sid/inbox", "PATCH", bodyText)
        // Any non-2xx status throws with the status code. A 2xx response is closed without reading
        // its body.
        if (resp.code !in 200..299) throw Exception("改挂失败（${resp.code}）")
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
                if (thinking) put("brain", cloudThinkingBrain())
                // Only the project id goes here, whereas patchInbox sends an object with both id
                // and name.
                if (inbox != null) put("inbox_project", JsonPrimitive(inbox.id))
            },
        )
        val resp = sreqSafe("/sessions", "POST", body)
        val status = resp.code
        // The status is read first because use closes the response once the body has been read.
        val raw = resp.use { it.body?.string() }
        // A body that does not parse leaves root null instead of throwing, so the failure still
        // reaches failText.
        val root = raw?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val sid = root?.str("session_id")
        // A 2xx response without a non-empty session_id is also treated as a failure.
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
                // Brain is always sent here. With thinking off it is just {"source":"cloud"},
                // while createChatSession leaves brain out in that case.
                put("brain", cloudThinkingBrain(thinking))
            },
        )
        val resp = sreqSafe(path, "POST", body)
        val status = resp.code
        val raw = resp.use { it.body?.string() }
        // 409 is checked before the 2xx range so that it gets its own message.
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
        val root = body?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        root?.str("error")?.takeIf { it.isNotBlank() }?.let { return it }
        // Whitespace runs become one space, so "  bad\n\n  req " turns into "bad req", which is
        // then cut to 160 characters.
        val tail = body?.trim()?.replace(Regex("\\s+"), " ")?.take(160)
        return if (tail.isNullOrEmpty()) stafdError(status) else "${stafdError(status)}：$tail"
    }

}
