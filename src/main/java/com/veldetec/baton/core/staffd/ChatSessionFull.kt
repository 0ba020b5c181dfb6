/*
 * Holds one chat session as kotlinx-serializable data: its chat body, event sequence, ids, state
 * text, timestamps, error and parent session id.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, giving null or an empty
 * event list; snake_case names serve as keys.
 */
@Serializable
data class ChatSessionFull(
    val chat: ChatBody? = null,
    val events: List<EventSeq> = emptyList(),
    val id: String? = null,
    val kind: String? = null,
    val goal: String? = null,
    val state: String? = null,
    val updated_at: Long? = null,
    val created_at: Long? = null,
    val error: String? = null,
    val parent_sid: String? = null,
)
