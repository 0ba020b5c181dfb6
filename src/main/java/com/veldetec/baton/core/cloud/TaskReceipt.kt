package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 업무 영수증.
 */
@Serializable
data class TaskReceipt(
    val id: String = "",
    val seq: Long = 0,
    val kind: String = "",
    val title: String = "",
    val outcome: String = "",
    val created_at: String = "",
)
