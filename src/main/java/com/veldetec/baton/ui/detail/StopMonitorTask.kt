/*
 * Stops a cloud monitor once the user confirms, reporting progress and failure through
 * MutableState values the caller passes in.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.CloudMonitor
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.mine.SubsStore

// 停掉前先弹确认；成功后刷新列表并关闭详情，失败则显示错误并清掉 busy。
suspend fun stopMonitorTask(
    task: CloudMonitor,
    cloud: CloudClient,
    taskId: String,
    onClose: () -> Unit,
    busy: MutableState<String>,
    errMsg: MutableState<String>,
) {
    val ok = Confirm.appConfirm(
        title = "停掉「${task.name}」？",
        message = "不再盯了，命中历史保留在任务里。",
        confirmText = "停掉",
        danger = true,
    )
    // Declining leaves busy and errMsg untouched.
    if (!ok) return
    // Set only after confirmation; on success it stays "stop" while the detail closes.
    busy.value = "stop"
    try {
        cloud.deleteMonitor(taskId)
        // The list is reloaded before onClose, so it no longer shows the deleted task once the
        // detail closes.
        SubsStore.loadMonitors()
        onClose()
    } catch (e: Exception) {
        errMsg.value = e.message ?: "没停掉"
        busy.value = ""
    }
}
