/*
 * Looks up a content URI's display name through the content resolver, falling back to a fixed
 * label.
 */
package com.veldetec.baton.ui.detail

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** 从 SAF uri 取显示名（拿不到就兜底） */
internal fun queryDisplayName(context: Context, uri: Uri): String {
    var name: String? = null
    // runCatching swallows any query failure and leaves name null, so a missing or blank name gets
    // the fallback.
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) name = c.getString(0)
            }
    }
    return name.takeUnless { it.isNullOrBlank() } ?: "上传的文件"
}
