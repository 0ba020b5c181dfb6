/*
 * Serializable search suggestion; a missing code, name or pinyin field decodes as an empty string.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class StockSuggestion(
    val code: String = "",
    val name: String = "",
    val pinyin: String = "",
)
