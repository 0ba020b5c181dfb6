/*
 * Wraps a list of project tree nodes with an optional error message.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ProjectTreeDto(
    val nodes: List<ProjectTreeNodeDto> = emptyList(),
    val error: String? = null,
)
