/*
 * A pending routine item from a job run, with its category, confidence and acknowledgement state.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class RoutinePendingItem(
    val id: String = "",
    val job_run_id: String = "",
    val job_id: String = "",
    val title: String = "",
    val category: String = "unknown",
    val confidence: Double = 0.0,
    val acked: Boolean = false,
    val ack_category: String = "",
)
