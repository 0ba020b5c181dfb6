/*
 * Wraps a serializable list of CloudMonitor; a missing list decodes as empty.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class MonitorsData(
    val monitors: List<CloudMonitor> = emptyList(),
)
