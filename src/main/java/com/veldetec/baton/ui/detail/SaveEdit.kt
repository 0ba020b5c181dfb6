/*
 * Saves edited text by sending a write operation through fsOp, then closes the editor and reports
 * the outcome through the shared Compose states.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.FsShare
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun saveEdit(
    ed: EditState,
    text: String,
    segments: MutableState<List<String>>,
    cloudDisk: Boolean,
    device: String,
    share: FsShare,
    c: AppContainer,
    edit: MutableState<EditState?>,
    opMsg: MutableState<String>,
    busy: MutableState<String>,
) {
    try {
        val path = rel(segments, ed.name)
        fsOp(cloudDisk, device, share, c, "write", path, buildMap {
            put("text", JsonPrimitive(text))
            put("encoding", JsonPrimitive(ed.encoding))
            // The mtime held in the edit state goes as a string, alongside the text and its
            // encoding.
            put("expect_mtime", JsonPrimitive(ed.mtime.toString()))
        })
        // Clearing edit only after fsOp returns keeps the editor open when the write throws.
        edit.value = null
        opMsg.value = "已保存「${ed.name}」"
    } catch (e: Exception) {
        opMsg.value = e.message ?: "没存上"
    } finally {
        // Resetting busy in finally clears it on both success and failure.
        busy.value = ""
    }
}
