package com.veldetec.baton.ui.tasks

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.img.Img

private suspend fun addGalleryImages(
    uris: List<Uri>,
    context: Context,
    pendingImgs: MutableState<List<String>>,
    barErr: MutableState<String>
) {
    for (uri in uris) {
        // Checked before each image, so further picks are dropped once four are pending.
        if (pendingImgs.value.size >= 4) {
            barErr.value = "一次最多带 4 张图，多选的没带上"
            break
        }
        try {
            addImage(pendingImgs, barErr, Img.toCompressedDataUrl(context, uri))
        } catch (e: Exception) {
            // One unreadable image does not stop the loop.
            barErr.value = "有张图读不出来——其余的先发，这张换一张试试"
        }
    }
}
