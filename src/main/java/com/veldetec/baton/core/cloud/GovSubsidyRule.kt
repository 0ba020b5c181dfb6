package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 政府补贴规则，每个省份一条记录。
 */
@Serializable
data class GovSubsidyRule(
    val province: String = "",      // 省份名，如 "江苏"
    val rate: Double = 0.0,         // 补贴费率
    val cap: Double = 0.0,          // 补贴上限
    val active: Boolean = true,     // false = 该省无补贴
)
