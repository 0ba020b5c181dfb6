/*
 * Serializable wrapper for a card list; a missing cards field decodes as an empty list.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class StockCardsData(
    val cards: List<StockCardInfo> = emptyList(),
)
