/*
 * Serializable chat message body with text; both image fields default to null when omitted.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
internal data class SendChatBody(val text: String, val image: String? = null, val images: List<String>? = null)
