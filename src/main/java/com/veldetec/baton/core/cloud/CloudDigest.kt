/*
 * Holds one digest record as plain text fields, decoded with kotlinx.serialization.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding; a missing stocks value stays null.
 */
@Serializable
data class CloudDigest(
    val id: String = "",
    val digest_date: String = "",
    val edition: String = "",
    val overview: String = "",
    val stocks: String? = null,
    val source_health: String = "",
    val thread_id: String = "",
    val generated_at: String = "",
)
