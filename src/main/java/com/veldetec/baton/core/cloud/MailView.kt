/*
 * Serializable SMTP settings holding only a has_password flag instead of the password; absent
 * fields decode to defaults.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class MailView(
    val smtp_host: String = "",
    val smtp_port: Int = 465,
    val username: String = "",
    val from_addr: String = "",
    val has_password: Boolean = false,
)
