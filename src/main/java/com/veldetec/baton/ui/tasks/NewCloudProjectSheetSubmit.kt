/*
 * Runs one project-creation call against Compose state holders, reporting either the created
 * project or an error message.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.staffd.ProjectDto

/** 提交：调用 onSubmit 拿回 ProjectDto 后回调 onCreated，失败时把消息写入 err，最后清除 busy。 */
suspend fun newCloudProjectSheetSubmit(
    onSubmit: suspend (String) -> ProjectDto,
    onCreated: (ProjectDto) -> Unit,
    name: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The name is trimmed first, and an exception thrown by onCreated is caught here too.
        onCreated(onSubmit(name.value.trim()))
    } catch (e: Exception) {
        err.value = e.message ?: "创建失败"
    } finally {
        // Runs after success or failure, so busy is always cleared.
        busy.value = false
    }
}
