/*
 * Serializable verification result; fields absent when decoding fall back to false, zero and null.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VerifyData(
    val ok: Boolean = false,
    val count: Long = 0,
    val broken_at_seq: Long? = null,
)
