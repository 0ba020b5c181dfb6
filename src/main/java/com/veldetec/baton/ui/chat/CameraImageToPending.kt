package com.veldetec.baton.ui.chat

import android.content.Context
import android.net.Uri
import com.veldetec.baton.core.img.Img
import com.veldetec.baton.data.ChatRepository

/**
 * 是何时使用：相机拍照回调。
 * 干什么：把照片变成可发送图片放进待发送位（失败提示）。
 * 注意：必须在协程里调。
 */
internal suspend fun cameraImageToPending(chat: ChatRepository, ctx: Context, uri: Uri) {
    try {
        // If conversion throws, pendingImg keeps its previous value and err is not cleared.
        chat.pendingImg.value = Img.toCompressedDataUrl(ctx, uri)
        chat.err.value = ""
    } catch (e: Exception) {
        // This fallback text is used when the exception has no message.
        chat.err.value = e.message ?: "这张图读不出来——换一张试试"
    }
}
