/*
 * Serializable wrapper for suggestion items; a missing items field decodes as an empty list.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class StockSearchData(
    val items: List<StockSuggestion> = emptyList(),
)
