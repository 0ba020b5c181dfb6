package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.FsShare
import kotlinx.serialization.json.JsonPrimitive

/** 保存编辑后的文本，带上打开时的 expect_mtime；无论成败都清掉 busy。 */
internal suspend fun saveEditedText(
    ed: EditState, text: String, segments: MutableState<List<String>>, cloudDisk: Boolean,
    device: String, share: FsShare, container: AppContainer,
    edit: MutableState<EditState?>, opMsg: MutableState<String?>, busy: MutableState<String?>,
) {
    try {
        // expect_mtime is sent as ed.mtime turned into text, together with the encoding kept in
        // ed.
        fsOp(cloudDisk, device, share, container, "write", rel(segments, ed.name),
            mapOf("text" to JsonPrimitive(text), "encoding" to JsonPrimitive(ed.encoding),
                "expect_mtime" to JsonPrimitive(ed.mtime.toString())))
        // Reached only when the write did not throw, so on failure the editor stays open with the
        // text.
        edit.value = null; opMsg.value = "已保存「${ed.name}」"
    } catch (e: Exception) { opMsg.value = e.message ?: "没存上" } finally { busy.value = "" }
}
