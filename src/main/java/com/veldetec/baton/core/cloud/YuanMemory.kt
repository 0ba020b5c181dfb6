package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

// 一条元的记忆。recall_count = 被翻出来的次数。
@Serializable
data class YuanMemory(
    val id: Long = 0,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val tags: String = "",
    val confidence: String = "",
    val importance: Double = 0.0,
    val status: String = "",
    val source: String = "",
    val recall_count: Int = 0,
    val valid_to: String? = null,
    val created_at: String = "",
    val updated_at: String = ""
)
