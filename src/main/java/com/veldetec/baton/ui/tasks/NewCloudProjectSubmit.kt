package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.core.staffd.ProjectDto

internal suspend fun submitNewCloudProject(
    onSubmit: suspend (String) -> ProjectDto,
    onCreated: (ProjectDto) -> Unit,
    name: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // busy is cleared whether or not the submit succeeds; a failure goes into err and is not
    // rethrown.
    try {
        val dto = onSubmit(name.value.trim())
        onCreated(dto)
    } catch (e: Exception) {
        err.value = e.message ?: "创建失败"
    } finally {
        busy.value = false
    }
}
