package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 루틴 잡 타입.
 */
@Serializable
data class RoutineJob(
    val id: String = "",
    val name: String = "",
    val times: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
    val enabled: Boolean = true,
    val lastStatus: String? = null,
    val lastFinishedAt: Long? = null,
    val lastRunId: String? = null,
    val itemsNew: Int = 0,
    val itemsPending: Int = 0,
)
