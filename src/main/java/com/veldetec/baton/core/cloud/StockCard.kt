/*
 * Serializable card of what, how and role strings, each empty by default, plus an optional source.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class StockCard(
    val what: String = "",
    val how: String = "",
    val role: String = "",
    val source: String? = null,
)
