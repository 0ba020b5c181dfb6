/*
 * Serializable record for one attention entry; each field defaults to empty or zero, so JSON
 * missing any key still decodes.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class AttentionItem(
    val id: String = "",
    val kind: String = "",
    val source_ref: String = "",
    val project: String = "",
    val title: String = "",
    val detail: String = "",
    val priority: Long = 0,
    val due_at: Long = 0,
    val options: List<String> = emptyList(),
)
