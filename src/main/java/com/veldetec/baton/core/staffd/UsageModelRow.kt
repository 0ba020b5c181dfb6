package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** Per-model usage rollup. */
@Serializable
data class UsageModelRow(
    val instance_id: String = "",
    val name: String = "",
    val model_id: String = "",
    val calls: Long = 0,
    val prompt: Long = 0,
    val completion: Long = 0,
    val cached: Long = 0,
    val cache_pct: Long? = null,
    val cost: Double? = null,
    val priced: Boolean = false,
)
