package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Mirrors the staffd resolve result shape. Every field is optional;
 * `error` is set when the resolve failed.
 */
@Serializable
data class ResolveResult(
    val name: String = "",
    val feed_url: String? = null,
    val note: String? = null,
    val error: String? = null,
)
