/*
 * Wraps a serializable list of pending items; a missing pending field decodes as empty.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoutinePendingData(
    val pending: List<RoutinePendingItem> = emptyList()
)
