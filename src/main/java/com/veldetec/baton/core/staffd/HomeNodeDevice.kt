package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One device entry; fields missing from the payload fall back to their defaults (`status` ⇒ null). */
@Serializable
data class HomeNodeDevice(
    val name: String = "",
    val version: String = "",
    val online: Boolean = false,
    val last_seen_at: Long = 0,
    val status: JsonObject? = null,
)
