package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

// ── 名片詳情 ──────────────

@Serializable
data class StockCardInfo(
    val code: String = "",
    val name: String = "",
    val card: StockCard? = null,
    val main_business: String? = null,
    val company_name: String? = null,
    val province: String? = null,
    val city: String? = null,
    val establish_date: String? = null,
    val actual_controller: String? = null,
    val office_addr: String? = null,
    val tech: StockTech? = null,
    val updated_at: String? = null,
)
