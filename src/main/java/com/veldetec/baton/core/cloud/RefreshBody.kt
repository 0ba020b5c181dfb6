/*
 * Serializable body carrying one refresh token, written under the property name refresh_token as
 * its key.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshBody(val refresh_token: String)
