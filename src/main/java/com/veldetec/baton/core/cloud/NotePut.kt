/*
 * Describes a note to be written: its text, two flags and a client-side update time kept as a
 * string.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotePut(
    val title: String,
    val content: String,
    val pinned: Boolean,
    @SerialName("private") val private: Boolean,
    val client_updated_at: String,
)
