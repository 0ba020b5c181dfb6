/*
 * Internal serializable wrapper around a CloudWatch list; a missing list decodes as empty.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class WatchesData(
    val watches: List<CloudWatch> = emptyList(),
)
