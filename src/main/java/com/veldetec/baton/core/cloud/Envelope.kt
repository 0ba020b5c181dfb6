package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Generic response wrapper.
 *
 *   { "code": ..., "message": ..., "data": {...} }
 *
 * All fields are nullable with null defaults, so any of them may be missing
 * from the payload.
 */
@Serializable
private data class Envelope<T>(
    val code: Int? = null,
    val message: String? = null,
    val data: T? = null,
)
