/*
 * Turns a camera photo into the pending image; on failure pendingImg keeps its previous value.
 */
package com.veldetec.baton.ui.chat

import android.content.Context
import android.net.Uri
import com.veldetec.baton.core.img.Img
import com.veldetec.baton.data.ChatRepository

/** 把相机返回的图压成 data URL 写进 pendingImg 并清空 err；失败进 err 行。 */
suspend fun loadCameraImage(chat: ChatRepository, context: Context, uri: Uri) {
    try {
        val dataUrl = Img.toCompressedDataUrl(context, uri)
        chat.pendingImg.value = dataUrl
        chat.err.value = ""
    } catch (e: Exception) {
        // Falls back to a generic message when the exception carries none.
        chat.err.value = e.message ?: "这张图读不出来——换一张试试"
    }
}
