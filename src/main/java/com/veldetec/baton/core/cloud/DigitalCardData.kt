package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 数码比价卡片（/digital/card 的 data）。 */
@Serializable
data class DigitalCardData(
    val card: DigitalPriceQuote? = null,
)
