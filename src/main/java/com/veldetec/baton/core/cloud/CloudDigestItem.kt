/*
 * Holds one cloud digest entry for kotlinx.serialization; every property has a default, so absent
 * fields decode as empty, false or null.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudDigestItem(
    val id: String = "",
    val title: String = "",
    val summary: String = "",
    val url: String = "",
    val why: String = "",
    val picked: Boolean = false,
    val face: String? = null,
    val read_at: String? = null,
    val feedback: String = "",
    val subscription_id: String = "",
    val published_at: String? = null,
    val created_at: String = ""
)
