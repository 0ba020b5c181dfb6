/*
 * Serializable thread summary; defaults let decoding succeed when the id, scenario or schedule
 * keys are absent.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ThreadSummary(
    val id: String = "",
    val scenario: String = "",
    val schedule: ThreadScheduleLite? = null,
)
