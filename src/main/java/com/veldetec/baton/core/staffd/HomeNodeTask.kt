package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 任务跟踪结构,所有字段均有默认值。
 */
@Serializable
data class HomeNodeTask(
    val id: String = "",
    val type: String = "",
    val status: String = "",
    val device: String = "",
    val created_at: Long = 0L,
    val finished_at: Long = 0L,
    val result: JsonObject? = null,
    val error: String = "",
)
