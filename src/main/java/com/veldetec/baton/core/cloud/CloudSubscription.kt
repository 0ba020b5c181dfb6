/*
 * Holds one subscription record for kotlinx.serialization, whose snake_case property names serve
 * directly as the serialized keys.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys; only avatar_url, description,
 * last_fetch_at and last_item_at accept null.
 */
@Serializable
data class CloudSubscription(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val feed_url: String = "",
    val status: String = "",
    val starred: Boolean = false,
    val avatar_url: String? = null,
    val description: String? = null,
    val last_error: String = "",
    val last_fetch_at: String? = null,
    val last_item_at: String? = null,
    val created_at: String = ""
)
