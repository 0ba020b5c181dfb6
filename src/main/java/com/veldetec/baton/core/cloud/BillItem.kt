/*
 * One model's requests, tokens and cost; missing fields decode as zero or empty.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BillItem(
    val model_id: String = "",
    val requests: Long = 0,
    val tokens: Long = 0,
    val cost: Double = 0.0,
)
