/*
 * Serializable request body carrying a list of time strings and an auto-approve flag.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
internal data class ScheduleBody(val at_times: List<String>, val auto_approve: Boolean)
