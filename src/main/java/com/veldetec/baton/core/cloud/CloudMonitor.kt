/*
 * Holds one cloud monitor record as a kotlinx.serialization data class. Every property has a
 * default, so decoding accepts input that leaves any key out. Scope, kinds and channels each
 * appear twice, as a raw JSON string and as a list.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * last_check_at is the only nullable property, defaulting to null.
 */
@Serializable
data class CloudMonitor(
    val id: String = "",
    val name: String = "",
    val scope: String = "[]",              // JSON array string
    val kinds: String = "[]",
    val channels: String = "[]",
    // List forms of the raw scope/kinds/channels JSON strings above.
    val scope_list: List<String> = emptyList(),
    val kinds_list: List<String> = emptyList(),
    val channels_list: List<String> = emptyList(),
    val notice_mins: Int = 30,
    val status: String = "active",
    val runner: String = "cloud",
    val origin: String = "chat",
    val origin_session: String = "",
    val last_check_at: String? = null,
    val hit_count: Int = 0,
    val created_at: String = "",
)
