package com.veldetec.baton.ui.detail

import android.util.Base64
import kotlinx.serialization.json.JsonObject

/** 单条文件块报文（{b64}）→ 字节；缺字段时按空串解码 */
internal fun fileBrowserEntryBytes(r: JsonObject): ByteArray =
    Base64.decode(FsParsers.str(r, "b64") ?: "", Base64.NO_WRAP)
