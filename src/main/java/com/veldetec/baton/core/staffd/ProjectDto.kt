/*
 * Holds one project's identity, location and session activity as a kotlinx-serializable record.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class ProjectDto(
    val id: String = "",
    val name: String = "",
    val source: String = "desktop",
    val device: String = "",
    val share: String = "",
    val path: String = "",
    val session_count: Int = 0,
    val last_activity_at: Long = 0,
    val created_at: Long = 0,
)
