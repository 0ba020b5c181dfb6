package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class StaffdClient(
    private val json: Json,
) {
    /**
     * 删一条 staffd 会话。会话还在忙 → staffd 回 409 → 抛异常让调用方提示"等他回完再删"，**不**强删。
     */
    suspend fun deleteChatSession(sid: String) {
        sreq("/sessions/${CloudClient.urlEnc(sid)}", "DELETE").use { res ->
            if (res.code == 409) throw Exception("小元还在这场会话里忙着，等他回完再删")
            if (!res.isSuccessful) throw Exception(stafdError(res.code))
        }
    }

    /** 远程额度：读 staffd 的额度快照 /usage。 */
    suspend fun fetchUsage(): UsageView {
        val res = sreq("/usage")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        // A success code with no readable JSON body still throws.
        val o = sjson(res) ?: throw Exception(stafdError(res.code))
        return json.decodeFromJsonElement(UsageView.serializer(), o)
    }

    // ─── 项目 CRUD ───

    /** 列出 staffd 上登记的项目。 */
    suspend fun listProjects(): List<ProjectDto> {
        val res = sreq("/projects")
        if (!res.isSuccessful) { res.close(); throw Exception(stafdError(res.code)) }
        // A missing body or "projects" key means no projects, not an error.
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
        val body = buildJsonObject {
            put("name", JsonPrimitive(name))
            put("source", JsonPrimitive(source))
            if (deviceName.isNotEmpty()) put("device_name", JsonPrimitive(deviceName))
            if (share.isNotEmpty()) put("share", JsonPrimitive(share))
            put("path", JsonPrimitive(path))
        }.toString()
        val res = sreq("/projects", "POST", body)
        // The body is read before the status check so an error reply's "error" message can be
        // shown instead of the status-code text.
        val o = sjson(res)
        // Decode errors become null, so a malformed body reaches the error branch below rather
        // than surfacing as a serializer exception.
        val dto = o?.let { runCatching { json.decodeFromJsonElement(ProjectDto.serializer(), it) }.getOrNull() }
        // A 2xx reply still fails when the body won't decode or has an empty id, so callers never
        // get a project without an id.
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
}
