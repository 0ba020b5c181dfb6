/*
 * Serializable body with one required send_key string and no default value.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ServerChanPut(val send_key: String)
