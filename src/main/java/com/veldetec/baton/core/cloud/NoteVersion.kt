/*
 * Serializable snapshot of one note version; every field has a default, so decoding tolerates
 * missing keys.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NoteVersion(
    val id: Long = 0,
    val note_id: String = "",
    val title: String = "",
    val content: String = "",
    val pinned: Boolean = false,
    val created_at: String = "",
)
