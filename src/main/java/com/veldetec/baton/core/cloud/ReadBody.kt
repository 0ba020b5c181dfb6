/*
 * Internal serializable body of three required strings, with no defaults, so decoding fails when
 * any key is absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable internal data class ReadBody(
    val item_key: String, val kind: String, val action: String,
)
