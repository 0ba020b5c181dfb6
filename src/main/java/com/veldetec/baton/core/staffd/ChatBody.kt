/*
 * Serializable wrapper for chat messages; a missing messages key decodes as an empty list.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ChatBody(val messages: List<ChatMessage> = emptyList())
