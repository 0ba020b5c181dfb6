package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Outcome of an account scan: the [accounts] found, whether the list was [truncated],
 * an optional [note], or an [error] message when the scan failed.
 */
@Serializable
data class ScanResult(
    val accounts: List<ScannedAccount> = emptyList(),
    val truncated: Boolean = false,
    val note: String? = null,
    val error: String? = null,
)
