package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Pushed user-state rows; the list defaults to empty when absent from
 * the wire.
 */
@Serializable
data class UserStatePush(
    val rows: List<UserStateRow> = emptyList(),
)
