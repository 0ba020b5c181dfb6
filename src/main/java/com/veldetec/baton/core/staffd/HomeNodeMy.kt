/*
 * Serializable enabled flag and device list; missing fields decode as disabled and empty.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class HomeNodeMy(
    val enabled: Boolean = false,
    val devices: List<HomeNodeDeviceMy> = emptyList()
)
