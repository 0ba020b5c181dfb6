/*
 * Serializable provider record of six string fields.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so absent keys still decode.
 */
@Serializable
data class CloudProvider(
    val provider_id: String = "",
    val name: String = "",
    val alias: String = "",
    val provider_type: String = "",
    val model_id: String = "",
    val base_url: String = "",
)
