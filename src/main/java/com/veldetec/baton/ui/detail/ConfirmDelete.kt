/*
 * Confirms deletion of a directory entry, with a hint chosen by whether the share is a cloud disk,
 * then runs the delete through runOp and reloads the current folder.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.FsEntry
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.ui.components.Confirm
import kotlinx.coroutines.CoroutineScope

/** 删除（二次确认）：云盘 → 进云盘回收站；否则 → 进电脑回收站 */
internal suspend fun confirmDelete(
    e: FsEntry,
    cloudDisk: Boolean,
    segments: MutableState<List<String>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    device: String,
    share: FsShare,
    c: AppContainer,
    total: MutableState<Int?>,
    entries: MutableState<List<FsEntry>?>,
    busy: MutableState<String>,
    opMsg: MutableState<String>,
) {
    // Only the hint wording depends on cloudDisk; the same "delete" operation runs in both cases.
    val hint = if (cloudDisk) "会移进云盘的回收站，保留 30 天；可在网页端或桌面端恢复。"
               else "会移进电脑的回收站，还能找回来。"
    if (Confirm.appConfirm("删除「${e.name}」？", hint, "删除", danger = true)) {
        // The path comes from rel with the current segments and the entry name; the lambda passed
        // to runOp reloads segments.value into entries and total.
        runOp(scope, busy, opMsg, cloudDisk, device, share, c, "删除", "delete", rel(segments, e.name)) {
            // 删完重新加载当前目录
            load(scope, loading, loadErr, cloudDisk, device, share, c, total, entries, segments, segments.value)
        }
    }
}
