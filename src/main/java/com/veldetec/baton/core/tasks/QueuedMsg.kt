/*
 * Serializable queued message: text plus image strings, with images defaulting to an empty list.
 */
package com.veldetec.baton.core.tasks

import kotlinx.serialization.Serializable

@Serializable
data class QueuedMsg(val text: String, val imgs: List<String> = emptyList())
