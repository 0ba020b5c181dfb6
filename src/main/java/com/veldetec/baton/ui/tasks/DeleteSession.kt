package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.ui.components.Confirm

suspend fun deleteSession(
    session: AgentSessionDto,
    container: AppContainer,
    project: ProjectDto,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    projects: MutableState<List<ProjectDto>>,
) {
    val label = session.title.ifEmpty { "未命名任务" }
    if (!Confirm.appConfirm("删除对话「$label」？", "只删这条对话的记录，项目和其他对话不受影响。", "删除", danger = true)) return
    runCatching { container.stafd.deleteChatSession(session.id) }
        .onSuccess {
            // Removes the first element equal to session. A project with no cached list ends up
            // with an empty one.
            sessions.value = sessions.value.let { m ->
                m + (project.id to ((m[project.id] ?: emptyList()) - session))
            }
            // The count never drops below zero, so 0 stays 0.
            projects.value = projects.value.map { if (it.id == project.id) it.copy(session_count = (it.session_count - 1).coerceAtLeast(0)) else it }
        }
        .onFailure { Confirm.appConfirm("删不了", it.message.orEmpty(), "知道了") }
}
