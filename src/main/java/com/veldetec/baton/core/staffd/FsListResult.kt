/*
 * Serializable holder for FsEntry items plus total and offset; each field defaults, so missing
 * keys still decode.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class FsListResult(
    val entries: List<FsEntry> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0
)
