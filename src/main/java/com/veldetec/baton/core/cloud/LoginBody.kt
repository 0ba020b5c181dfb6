/*
 * Holds an email and password that kotlinx.serialization encodes as an object with those two
 * fields.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginBody(val email: String, val password: String)
