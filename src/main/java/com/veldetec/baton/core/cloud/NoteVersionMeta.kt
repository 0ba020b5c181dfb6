/*
 * Serializable note-version summary holding id, title, size and timestamp, but no content.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NoteVersionMeta(
    val id: Long = 0,
    val title: String = "",
    val size: Int = 0,
    val created_at: String = "",
)
