package com.veldetec.baton.native_

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 拍照：相机把图写进 [newCaptureUri] 给的文件；返回后 [consume] 取出（没拍成则为 null）。 */
class Camera(private val context: Context) {
    private var pending: File? = null

    fun newCaptureUri(): Uri {
        val f = File(context.cacheDir, "camera/cap-${System.currentTimeMillis()}.jpg")
        f.parentFile?.mkdirs()
        pending = f
        return fileUri(context, f)
    }

    fun consume(): Uri? {
        val f = pending ?: return null
        pending = null
        return if (f.length() > 0) fileUri(context, f) else null
    }
}

/** 本应用 FileProvider（清单里的 .files）给出的 content:// 地址。 */
internal fun fileUri(context: Context, f: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.files", f)
