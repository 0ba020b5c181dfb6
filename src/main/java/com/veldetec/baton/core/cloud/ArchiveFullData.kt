/*
 * Serializable archive digest with its items; missing fields decode to empty defaults.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class ArchiveFullData(val archive: CloudDigest = CloudDigest(), val items: List<CloudDigestItem> = emptyList())
