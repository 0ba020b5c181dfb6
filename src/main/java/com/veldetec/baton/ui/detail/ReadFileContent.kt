/*
 * Reads a content URI fully into memory, then returns its Base64 text without line breaks and its
 * byte count.
 */
package com.veldetec.baton.ui.detail

import android.content.Context
import android.net.Uri
import android.util.Base64

/** 读所选文件内容成 base64 + 大小（≤20MB）。 */
internal fun readFileContent(context: Context, uri: Uri): Pair<String, Long> {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("读不到这个文件")
    // The 20 MiB limit is checked only after the whole file has been read.
    if (bytes.size > 20 * 1024 * 1024) throw Exception("超过 20MB，先传小一点的")
    return Pair(Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
}
