/*
 * Serializable enabled flag with device and task lists; missing fields decode as disabled and
 * empty.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class HomeNodePanel(
    val enabled: Boolean = false,
    val devices: List<HomeNodeDevice> = emptyList(),
    val tasks: List<HomeNodeTask> = emptyList()
)
