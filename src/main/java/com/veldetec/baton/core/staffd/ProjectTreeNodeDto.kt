package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed with missing fields; absent strings become empty.
 */
@Serializable
data class ProjectTreeNodeDto(
    val sid: String = "",
    val parent_sid: String = "",
    val title: String = "",
    val state: String = "",
    // null when the field is omitted from the payload.
    val conclusive: Boolean? = null,
    val landed: Boolean? = null,
    val deps: List<String> = emptyList(),
)
