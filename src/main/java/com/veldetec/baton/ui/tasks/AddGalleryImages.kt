package com.veldetec.baton.ui.tasks

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.veldetec.baton.core.img.Img

suspend fun addGalleryImages(
    uris: List<Uri>,
    context: Context,
    pendingImgs: MutableState<List<String>>,
    barErr: MutableState<String?>,
) {
    for (u in uris) {
        // The cap of four includes images already pending, so extra picks are dropped.
        if (pendingImgs.value.size >= 4) {
            barErr.value = "一次最多带 4 张图，多选的没带上"
            break
        }
        try {
            val dataUrl = Img.toCompressedDataUrl(context, u)
            addImage(pendingImgs, barErr, dataUrl)
        } catch (e: Exception) {
            // An unreadable image is skipped and the loop continues.
            barErr.value = "有张图读不出来——其余的先发，这张换一张试试"
        }
    }
}
