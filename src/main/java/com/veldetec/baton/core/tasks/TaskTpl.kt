/*
 * Serializable task template with run timing; every field has a default, so JSON missing keys
 * still decodes.
 */
package com.veldetec.baton.core.tasks

import kotlinx.serialization.Serializable

@Serializable
data class TaskTpl(
    val id: String = "",
    val name: String = "",
    val projectId: String = "",
    val projectName: String = "",
    val goal: String = "",
    val criteria: String = "",
    val lastRunSec: Long? = null,
    val lastRunAt: Long = 0L,
    val createdAt: Long = 0L,
)
