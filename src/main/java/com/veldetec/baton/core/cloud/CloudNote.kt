package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 云端笔记；时间为 ISO-8601 字符串。 */
@Serializable
data class CloudNote(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val pinned: Boolean = false,
    val `private`: Boolean? = null,
    val deleted: Boolean = false,
    val created_at: String = "",
    val updated_at: String = "",
)
