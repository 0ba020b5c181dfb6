/*
 * Serializable watch record; its snake_case property names are the serialized keys.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; only last_hit_at and closed_at
 * may be null.
 */
@Serializable
data class CloudWatch(
    val id: String = "",
    val topic: String = "",
    val gist: String = "",
    val keywords: String = "",
    val status: String = "",
    val source: String = "",
    val last_hit_at: String? = null,
    val hit_count: Int = 0,
    val closed_at: String? = null,
    val created_at: String = "",
)
