/*
 * Serializable payload of goal, kind and context strings, plus an optional image that defaults to
 * null.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionBody(
    val goal: String,
    val kind: String,
    val context: String,
    val image: String? = null
)
