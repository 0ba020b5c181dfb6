package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One event envelope (`{seq, ts, kind, employee, text, data}`). Every field
 * has a default, so envelopes with missing fields still decode.
 */
@Serializable
data class StaffdEvent(
    val seq: Long = 0,
    val ts: Long = 0,
    val kind: String = "",
    val employee: String? = null,
    val text: String = "",
    val data: Map<String, JsonElement> = emptyMap(),
)
