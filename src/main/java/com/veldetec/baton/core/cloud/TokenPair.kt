/*
 * Serializable pair of access and refresh tokens plus their user; every field has a default, so
 * absent keys decode to empty values.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenPair(
    val access_token: String = "",
    val refresh_token: String = "",
    val user: CloudUser = CloudUser(),
)
