package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.ui.components.Confirm
import kotlinx.coroutines.CoroutineScope

/** 确认后彻底删除回收站里的一项。 */
internal suspend fun confirmPurge(
    t: TrashRow, scope: CoroutineScope, busy: MutableState<String?>, opMsg: MutableState<String?>,
    cloudDisk: Boolean, device: String, share: FsShare, c: AppContainer,
    trashRows: MutableState<List<TrashRow>>,
) {
    val ok = Confirm.appConfirm(
        "彻底删除「${t.name}」？", "删了就真找不回来了。", danger = true, confirmText = "彻底删除")
    // The purge starts only after the user confirms; cancelling leaves trashRows, busy and opMsg
    // untouched.
    if (ok) trashPurge(scope, busy, opMsg, cloudDisk, device, share, c, trashRows, t)
}
