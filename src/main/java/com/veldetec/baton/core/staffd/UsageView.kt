package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Usage payload: per-day totals and per-item breakdown. Both lists
 * default to empty when absent from the wire.
 */
@Serializable
data class UsageView(
    val days: List<UsageDay> = emptyList(),
    val items: List<UsageItem> = emptyList(),
)
