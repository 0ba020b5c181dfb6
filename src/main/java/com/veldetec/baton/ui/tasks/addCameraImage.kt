package com.veldetec.baton.ui.tasks

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.veldetec.baton.core.img.Img

/** Camera returned Uri — convert to a compressed data-url and add it; on failure show the error in the bar. */
internal suspend fun addCameraImage(
    context: Context,
    uri: Uri,
    pendingImgs: MutableState<List<String>>,
    err: MutableState<String?>,
) {
    try {
        addImage(pendingImgs, err, Img.toCompressedDataUrl(context, uri))
    } catch (e: Exception) {
        // An exception without a message shows a fixed hint, so a failure never sets err to null.
        err.value = e.message ?: "这张图读不出来——换一张试试"
    }
}
