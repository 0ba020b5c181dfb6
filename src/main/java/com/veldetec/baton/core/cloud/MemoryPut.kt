/*
 * Serializable memory entry with required kind and title; body and tags default to null when
 * omitted.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class MemoryPut(
    val kind: String,
    val title: String,
    val body: String? = null,
    val tags: String? = null,
)
