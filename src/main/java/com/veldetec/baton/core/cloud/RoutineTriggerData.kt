package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Result of a manual run; "busy" means the job is already running.
 */
@Serializable
data class RoutineTriggerData(val status: String = "")
