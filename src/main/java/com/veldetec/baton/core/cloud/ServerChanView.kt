/*
 * Serializable view whose send_key_tail field falls back to an empty string when missing.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ServerChanView(val send_key_tail: String = "")
