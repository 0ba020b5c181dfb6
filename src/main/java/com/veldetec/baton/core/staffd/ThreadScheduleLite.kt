/*
 * Serializable schedule times and enabled flag; each field defaults to null when absent.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ThreadScheduleLite(
    val at_times: List<String>? = null,
    val enabled: Boolean? = null,
)
