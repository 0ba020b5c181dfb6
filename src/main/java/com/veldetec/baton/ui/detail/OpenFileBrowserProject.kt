/*
 * Finds or creates a project for the browsed folder, then opens an agent session on it through
 * Shell.agentSession. Cloud projects match on source and path, while desktop projects also match
 * on device and share. busy is set while the work runs, and opMsg is cleared first and set only on
 * failure.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell

/**
 * 点确定对话：项目已存在（按 源+设备+共享+路径 匹配）就直接打开对话；没有就先建。
 * 期间只锁[任务]提示，出错才出文案。
 *
 * @param rootName 根目录显示名；路径末段为空时用作项目名
 */
internal suspend fun openFileBrowserProject(
    container: com.veldetec.baton.AppContainer,
    cloudDisk: Boolean,
    device: String,
    share: FsShare,
    busy: MutableState<String>,
    opMsg: MutableState<String>,
    segments: MutableState<List<String>>,
    rootName: String,
) {
    busy.value = "任务"
    opMsg.value = ""
    try {
        // Segments ["docs","a"] give "docs/a", and the root gives an empty key.
        val pathKey = segments.value.joinToString("/")
        val project = container.stafd.listProjects().firstOrNull { pr ->
            if (cloudDisk) pr.source == "cloud" && pr.path == pathKey
            else pr.source == "desktop" && pr.device == device &&
                pr.share == share.name && pr.path == pathKey
        } ?: run {
            // "docs/a" names the project "a"; at the root the key is empty, so rootName is used.
            val leaf = pathKey.substringAfterLast('/').ifEmpty { rootName }
            container.stafd.createProject(
                name = leaf,
                source = if (cloudDisk) "cloud" else "desktop",
                deviceName = if (cloudDisk) "" else device,
                share = if (cloudDisk) "" else share.name,
                path = pathKey,
            )
        }
        // sid is left empty, and the other fields come from the matched or newly created project.
        Shell.agentSession.value = AgentSessionRef(
            sid = "",
            projectId = project.id,
            projectName = project.name,
            path = project.path,
            projectSource = project.source,
        )
    } catch (e: Exception) {
        opMsg.value = e.message ?: "没发起来"
    } finally {
        // Runs after success or failure, so the busy marker does not stay set.
        busy.value = ""
    }
}
