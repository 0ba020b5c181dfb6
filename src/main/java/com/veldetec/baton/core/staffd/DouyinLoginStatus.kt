package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

// Douyin login status; field names match the wire payload.
@Serializable
data class DouyinLoginStatus(
    val ok: Boolean = false,
    val configured: Boolean = false,
    val at: String? = null
)
