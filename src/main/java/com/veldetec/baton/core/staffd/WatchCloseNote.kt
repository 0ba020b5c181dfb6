package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * The close note body handed on when a turn finishes.
 *
 * Every field is optional: a close may carry nothing but an id, or
 * nothing at all.
 */
@Serializable
data class WatchCloseNote(
    val id: String? = null,
    val title: String? = null,
)
