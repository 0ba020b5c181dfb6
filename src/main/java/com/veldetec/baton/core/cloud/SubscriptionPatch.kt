/*
 * Serializable subscription fields, each defaulting to null, so a caller fills in only the ones it
 * changes.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPatch(
    val name: String? = null,
    val feed_url: String? = null,
    val status: String? = null,
    val starred: Boolean? = null,
)
