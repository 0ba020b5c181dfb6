/*
 * Serializable thread schedule whose fields both decode as null when absent from input.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ThreadSchedule(val at_times: List<String>? = null, val next_run_at: Long? = null)
