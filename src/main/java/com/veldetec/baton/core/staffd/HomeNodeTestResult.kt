/*
 * Pairs a required success flag with optional details that default to null.
 */
package com.veldetec.baton.core.staffd

data class HomeNodeTestResult(
    val ok: Boolean,
    val via: String? = null,
    val count: Int? = null,
    val keys: Int? = null,
    val error: String? = null,
)
