package com.veldetec.baton.ui.tasks

import android.content.Context
import android.util.Base64

import java.io.File

import kotlinx.serialization.json.JsonObject

/**
 * 把产物的 b64 内容写进预览缓存文件并返回；内容为空、解码或写入失败时返回 null。
 */
fun openArtifactFile(context: Context, name: String, j: JsonObject): File? = runCatching {
    val bytes = Base64.decode(stringField(j, "b64"), Base64.DEFAULT)
    // An empty decode returns null before any file is created or written.
    if (bytes.isEmpty()) null else artifactPreviewFile(context, name).also { it.writeBytes(bytes) }
}.getOrNull()
