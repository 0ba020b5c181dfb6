package com.veldetec.baton.core.notify

import kotlinx.serialization.Serializable

// 监控记录;各字段缺省为空串。
@Serializable
data class WatchRec(
    val st: String = "",
    val pid: String = "",
    val pn: String = "",
    val path: String = "",
    val ti: String = "",
)
