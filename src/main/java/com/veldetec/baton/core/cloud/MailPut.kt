/*
 * Serializable SMTP settings carrying the password itself; from_addr defaults to empty when
 * omitted.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class MailPut(
    val smtp_host: String,
    val smtp_port: Int,
    val username: String,
    val password: String,
    val from_addr: String = "",
)
