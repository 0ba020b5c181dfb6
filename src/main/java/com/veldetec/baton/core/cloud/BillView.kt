/*
 * A month's bill holding per-model items plus usage and charge totals; when reconciled is absent
 * from the input it decodes as true.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BillView(
    val month: String = "",
    val items: List<BillItem> = emptyList(),
    val usage_cost: Double = 0.0,
    val usage_tokens: Long = 0,
    val charge_total: Double = 0.0,
    val reconciled: Boolean = true,
)
