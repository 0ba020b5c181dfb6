package com.veldetec.baton.core.tasks

import kotlinx.serialization.Serializable

/** Per-project and per-session watermarks. */
@Serializable
data class TaskSeen(
    val projects: Map<String, Long> = emptyMap(),
    val sessions: Map<String, Long> = emptyMap(),
)
