package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** One agent session. Every field has a default, so a payload that
 *  omits a field deserializes to that default. */
@Serializable
data class AgentSessionDto(
    val id: String = "",
    val title: String = "",
    val state: String = "",
    val conclusive: Boolean? = null,
    val tools: Long? = null,
    val landed: Boolean? = null,
    val error: String? = null,
    val created_at: Long = 0L,
    val updated_at: Long = 0L,
    val parent_sid: String = "",
    val deps: List<String> = emptyList(),
    val wo_status: String = "",
    val wo_accepted_at: Long = 0L,
    val out_artifacts: List<String> = emptyList(),
)
