/*
 * Serializable result where ok defaults to false and schedule to null when absent.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ThreadScheduleResult(
    val ok: Boolean = false,
    val schedule: ThreadSchedule? = null,
)
