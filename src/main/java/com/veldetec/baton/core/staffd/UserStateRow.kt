package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * A row from the `user_state` table: a thin kv store, not richly typed,
 * where `kind` groups the rows.
 */
@Serializable
data class UserStateRow(
    val kind: String = "",
    val key: String = "",
    val value: String = "",
    val updated_at: Long = 0,
)
