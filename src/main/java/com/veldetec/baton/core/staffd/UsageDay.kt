package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

// Field names are the serialized keys as-is (snake_case), with no @SerialName rename.

/** One day's worth of aggregated usage and cost. */
@Serializable
data class UsageDay(
    val date: String = "",
    val tokens: Long = 0,
    val cost: Double? = null,
    val estimated: Boolean = false,
    val cache_pct: Long? = null,
    val sessions: Int = 0,
)
