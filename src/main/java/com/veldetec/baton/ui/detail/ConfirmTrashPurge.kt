/*
 * Asks the user to confirm permanently deleting a trash row, and only on confirmation hands it to
 * trashPurge with the shared busy, message and trash-list states.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.ui.components.Confirm
import kotlinx.coroutines.CoroutineScope

/** 彻底删除（二次确认，不可逆） */
internal suspend fun confirmTrashPurge(
    t: TrashRow,
    scope: CoroutineScope,
    busy: MutableState<String>,
    opMsg: MutableState<String>,
    cloudDisk: Boolean,
    device: String,
    share: FsShare,
    c: AppContainer,
    trashRows: MutableState<List<TrashRow>?>,
) {
    // The dialog result is awaited here; declining returns without calling anything else.
    if (Confirm.appConfirm(
            "彻底删除「${t.name}」？",
            "删了就真找不回来了。",
            "彻底删除",
            danger = true,
        )
    ) trashPurge(scope, busy, opMsg, cloudDisk, device, share, c, trashRows, t)
}
