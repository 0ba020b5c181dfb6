package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * A usage entry; every field is optional in the payload and falls back to its default.
 *
 * @property cost `null` when absent
 * @property cache_pct `null` when absent
 * @property models per-model usage rows
 */
@Serializable
data class UsageItem(
    val id: String = "",
    val ts: Long = 0,
    val created_at: Long = 0,
    val kind: String = "",
    val state: String = "",
    val terminal: Boolean = false,
    val goal: String = "",
    val tokens: Long = 0,
    val usage_recorded: Boolean = false,
    val cost: Double? = null,
    val estimated: Boolean = false,
    val cache_pct: Long? = null,
    val models: List<UsageModelRow> = emptyList(),
)
