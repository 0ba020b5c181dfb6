package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 종목 한 건의 판정.
 */
@Serializable
data class StockVerdict(
    val name: String = "",
    val stance: String = "",
    val impact: String = "",
    /** 사유 한 줄. */
    val why: String = "",
)
