/*
 * Serializable quota snapshot whose defaults let absent keys decode as zero or false.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable data class QuotaView(
    val monthly_budget: Double = 0.0,
    val month_spent: Double = 0.0,
    val pct: Double = 0.0,
    val blocked: Boolean = false,
)
