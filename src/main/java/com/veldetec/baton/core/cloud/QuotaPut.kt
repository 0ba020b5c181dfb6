/*
 * Serializable body carrying a single monthly budget, encoded under the key monthly_budget.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class QuotaPut(
    val monthly_budget: Double,
)
