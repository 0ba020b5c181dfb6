/*
 * Holds a serializable user record whose defaults let decoding succeed when fields are absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudUser(
    val id: String = "",
    val email: String = "",
    val nickname: String? = null,
    val role: String? = null,
)
