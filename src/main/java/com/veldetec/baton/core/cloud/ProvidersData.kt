/*
 * Serializable wrapper whose providers list decodes as empty when its key is absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class ProvidersData(
    val providers: List<CloudProvider> = emptyList(),
)
