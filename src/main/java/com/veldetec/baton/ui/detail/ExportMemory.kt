/*
 * Writes Markdown text as UTF-8 bytes to a content URI and reports any failure through a Compose
 * state string instead of throwing.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState

/** 导出记忆为 MD 文件：把内容写入 uri，失败时给出错误文案。 */
internal fun exportMemory(context: android.content.Context, uri: android.net.Uri, md: String, errMsg: MutableState<String>) {
    val fail = "导出失败，稍后再试"
    try {
        // A null stream from the resolver counts as a failure and stops with the default message.
        val out = context.contentResolver.openOutputStream(uri) ?: run { errMsg.value = fail; return }
        out.use { it.write(md.toByteArray(Charsets.UTF_8)) }
    } catch (e: Exception) {
        // An exception with no message falls back to the same default text.
        errMsg.value = e.message ?: fail
    }
}
