/*
 * Reads a picked content URI fully into memory and returns its Base64 text, without line breaks,
 * plus the byte count.
 */
package com.veldetec.baton.ui.detail

import android.content.Context
import android.net.Uri
import android.util.Base64

/** 读取选中文件内容 → base64（封顶 20MB）。失败抛面向用户的异常 */
private fun readUriBase64(ctx: Context, uri: Uri): Pair<String, Long> {
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("读不到这个文件")
    // The cap is 20 * 1024 * 1024 = 20,971,520 bytes; exactly that size still passes.
    if (bytes.size > 20 * 1024 * 1024) throw Exception("超过 20MB，先传小一点的")
    return Pair(Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
}
