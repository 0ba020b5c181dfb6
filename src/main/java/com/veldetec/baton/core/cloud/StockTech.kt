/*
 * Holds one serializable record of a stock's trading-day price, indicator, streak, trend, pattern
 * and valuation fields.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a field still decodes. The four nullable ones
 * default to null rather than zero, so an absent value stays distinct from zero.
 */
@Serializable
data class StockTech(
    val trade_date: Long = 0,
    val close: Double = 0.0,
    val chg_pct: Double = 0.0,
    val hi_52: Double = 0.0,
    val lo_52: Double = 0.0,
    val ma5: Double = 0.0,
    val ma20: Double = 0.0,
    val ma60: Double = 0.0,
    val ma20_slope_up: Boolean = false,
    val vol_ratio: Double = 0.0,
    val streak_days: Int = 0,
    val streak_pct: Double = 0.0,
    val trend: String = "",
    val patterns: List<String> = emptyList(),
    val pe: Double? = null,
    val pb: Double? = null,
    val market_cap: Double? = null,
    val float_cap: Double? = null,
)
