package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Result of an execution request: an `ok` flag plus optional note, warning
 * and error messages.
 */
@Serializable
data class ExecResult(
    val ok: Boolean = false,
    val note: String? = null,
    val warn: String? = null,
    val error: String? = null,
)
