package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Request body for a staffd scan. Both fields are required.
 */
@Serializable
internal data class ScanBody(
    val image: String,
    val kind: String,
)
