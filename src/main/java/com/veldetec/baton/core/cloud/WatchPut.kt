/*
 * Serializable payload with a required topic; gist and keywords are optional, defaulting to null.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class WatchPut(val topic: String, val gist: String? = null, val keywords: String? = null)
