/*
 * Asks the user to confirm removing a device, calls the unbind endpoint, then refetches the device
 * list under a refresh flag, or shows the failure in a dialog.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.HomeNodeDeviceMy
import com.veldetec.baton.core.staffd.HomeNodeMy
import com.veldetec.baton.ui.components.Confirm

/** Unbind a device (confirm first). Reloads the device list on success. */
suspend fun unbindDevice(
    dev: HomeNodeDeviceMy,
    container: AppContainer,
    fsRefreshing: MutableState<Boolean>,
    fsMy: MutableState<HomeNodeMy?>,
) {
    val msg = (if (dev.online) "电脑在线，删除会马上断开它的连接。" else "这台电脑已离线。") +
        "授权的文件夹一并移除，再用得重新加入。"
    if (!Confirm.appConfirm("删除电脑「${dev.name}」？", msg, "删除", danger = true)) return
    // The unbind is keyed by the device name, and any exception becomes the error shown below.
    val err = runCatching { container.stafd.homenodeUnbind(dev.name) }.exceptionOrNull()
    if (err == null) {
        fsRefreshing.value = true
        // The finally block clears the flag even when the reload throws, and that exception then
        // reaches the caller.
        try { fsMy.value = container.stafd.homenodeMy() } finally { fsRefreshing.value = false }
    } else {
        Confirm.appConfirm("删不了", err.message.orEmpty(), "知道了")
    }
}
