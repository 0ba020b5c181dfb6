/*
 * Serializable status record with an ok flag that defaults to false, plus optional error and at
 * strings.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SourceHealth(
    val ok: Boolean = false,
    val error: String? = null,
    val at: String? = null,
)
