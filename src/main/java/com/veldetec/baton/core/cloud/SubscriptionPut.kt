/*
 * Serializable subscription with required type and name, while feed_url defaults to null.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPut(
    val type: String,
    val name: String,
    val feed_url: String? = null,
)
