package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.ui.components.Confirm

/** Delete the project with its logs after confirming; drops it from the list and clears the expanded id. */
suspend fun deleteProject(
    p: ProjectDto,
    c: AppContainer,
    projects: MutableState<List<ProjectDto>>,
    expanded: MutableState<String?>,
) {
    val logs = if (p.session_count > 0) "项目下的 ${p.session_count} 条对话记录会一起删掉，删了不可恢复。" else "删了不可恢复。"
    if (!Confirm.appConfirm("删除项目「${p.name}」？", logs, "删除项目", danger = true)) return
    // Any failure is captured rather than thrown, and the list and expanded id are left unchanged.
    val err = runCatching { c.stafd.deleteProject(p.id) }.exceptionOrNull()
    if (err == null) {
        projects.value = projects.value.filter { it.id != p.id }
        // Cleared so the expanded id cannot point at the removed project.
        expanded.value = null
    } else {
        Confirm.appConfirm("删不了", err.message.orEmpty(), "知道了")
    }
}
