package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 디지털 SKU 비교 페이로드. */
@Serializable
data class DigitalSkusData(
    val skus: List<DigitalSku> = emptyList(),
)
