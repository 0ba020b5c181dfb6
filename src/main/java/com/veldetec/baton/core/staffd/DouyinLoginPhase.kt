/*
 * Holds one kotlinx-serialized login phase result; every property has a default, so absent keys
 * still decode.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class DouyinLoginPhase(
    val ok: Boolean = false,
    val phase: String = "",
    val text: String? = null,
    val qr_data_url: String? = null,
    val error: String? = null,
    val applied_at: String? = null,
)
