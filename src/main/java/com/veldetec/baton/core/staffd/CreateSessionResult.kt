/*
 * Serializable reply with nullable session_id and error fields, each defaulting to null when
 * absent from input.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionResult(
    val session_id: String? = null,
    val error: String? = null
)
