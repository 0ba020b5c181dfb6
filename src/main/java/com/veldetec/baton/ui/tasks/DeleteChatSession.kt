/*
 * Confirms, then deletes one chat session via the container's stafd service; on success it drops
 * the session from the session map and decrements the project's count, and on failure it shows the
 * error.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.ui.components.Confirm

internal suspend fun deleteChatSession(
    s: AgentSessionDto,
    c: AppContainer,
    p: ProjectDto,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    projects: MutableState<List<ProjectDto>>,
) {
    val name = s.title.ifEmpty { "未命名任务" }
    val okDel = Confirm.appConfirm(
        title = "删除对话「$name」？",
        message = "只删这条对话的记录，项目和其他对话不受影响。",
        confirmText = "删除",
        danger = true,
    )
    if (!okDel) return
    val result = runCatching { c.stafd.deleteChatSession(s.id) }
    if (result.isSuccess) {
        // A project with no entry starts from an empty list, so p.id always ends up with a key.
        sessions.value = sessions.value + (p.id to ((sessions.value[p.id] ?: emptyList()) - s))
        // The project's session counter never drops below zero.
        projects.value = projects.value.map {
            if (it.id == p.id) it.copy(session_count = (it.session_count - 1).coerceAtLeast(0)) else it
        }
    }
    // A failure leaves both states unchanged, and a null message shows as empty.
    result.onFailure { e ->
        Confirm.appConfirm(
            title = "删不了",
            message = e.message ?: "",
            confirmText = "知道了",
        )
    }
}
