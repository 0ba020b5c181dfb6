package com.veldetec.baton.core.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 종합 견적 1건.
 */
@Serializable
data class DigitalPriceQuote(
    @SerialName("sku_key") val skuKey: String = "",
    val title: String = "",
    val category: String = "",
    val offers: List<DigitalOffer> = emptyList(),
    @SerialName("best_net") val bestNet: Double = 0.0,
    val recommended: String = "",
    val subsidy: GovSubsidyRule? = null,
    @SerialName("best_subsidized") val bestSubsidized: Double = 0.0,
)
