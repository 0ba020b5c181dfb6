package com.veldetec.baton.core.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A digital SKU — a normalized product ("대표 상품"). */
@Serializable
data class DigitalSku(
    @SerialName("sku_key") val skuKey: String = "", // 대표 상품 id
    val title: String = "",                  // 대표 상품명
    val category: String = "",
    val brand: String = "",
    val specs: String? = null,               // 용량/규격
    @SerialName("best_net") val bestNet: Double = 0.0, // 전 플랫폼 최저가
    val platform: String = "",               // best_net 을 낸 플랫폼 한 곳
    val offers: Int = 0,                     // 매칭된 플랫폼 수
)
