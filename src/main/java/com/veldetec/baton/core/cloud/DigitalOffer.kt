/*
 * Decodes one seller's offer for a digital SKU; for example, netPrice of price 5.0 with
 * couponExtra 8.0 is 0.0.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.ranges.coerceAtLeast

/**
 * Every field has a default, so keys missing from the JSON decode to empty strings or 0.0.
 */
@Serializable
data class DigitalOffer(
  val platform: String = "",
  @SerialName("shop_name") val shopName: String = "",
  val price: Double = 0.0,
  @SerialName("coupon_extra") val couponExtra: Double = 0.0,
  @SerialName("stock_state") val stockState: String = "",
  @SerialName("ship_note") val shipNote: String = "",
  val url: String = "",
) {
  // Price after the coupon, never below zero.
  fun netPrice(): Double = (price - couponExtra).coerceAtLeast(0.0)
}
