package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when name or feed_url is absent.
 */
@Serializable
data class ScannedAccount(
    val name: String = "",
    /** Feed URL for the account, or null when none was found. */
    val feed_url: String? = null,
)
