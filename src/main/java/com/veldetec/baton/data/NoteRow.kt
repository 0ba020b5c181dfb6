/*
 * Holds one note as stored in the rows table, with its flags and timestamp strings.
 */
package com.veldetec.baton.data

data class NoteRow(
    val id: String,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val private: Boolean,
    val deleted: Boolean,
    val created_at: String,
    val updated_at: String,
    val client_updated_at: String,
    val dirty: Boolean,
)
