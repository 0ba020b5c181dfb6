/*
 * Switches a monitor between active and paused on the cloud, then reloads the shared monitor list.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.ui.mine.SubsStore

// 暂停 ↔ 恢复。
suspend fun toggleMonitorStatus(
    cloud: CloudClient,
    taskId: String,
    status: MutableState<String>,
    errMsg: MutableState<String>,
    busy: MutableState<String>,
) {
    try {
        // Anything other than "active" requests "active"; the status the server returns is stored,
        // not the requested one.
        val monitorName = cloud.patchMonitor(
            taskId,
            if (status.value == "active") "paused" else "active",
        ).status
        status.value = monitorName
        SubsStore.loadMonitors()
    } catch (e: Exception) {
        errMsg.value = e.message ?: "没改成功"
    } finally {
        // Cleared on success and failure alike.
        busy.value = ""
    }
}
