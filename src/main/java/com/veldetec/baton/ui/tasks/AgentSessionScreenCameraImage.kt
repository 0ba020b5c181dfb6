package com.veldetec.baton.ui.tasks

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.img.Img

private suspend fun addCameraImage(
    context: Context,
    uri: Uri,
    pendingImgs: MutableState<List<String>>,
    barErr: MutableState<String>
) {
    // A read or compression error shows in the bar instead of propagating.
    try {
        addImage(pendingImgs, barErr, Img.toCompressedDataUrl(context, uri))
    } catch (e: Exception) {
        barErr.value = e.message ?: "这张图读不出来——换一张试试"
    }
}
