/*
 * Wraps an optional MailView; because mail defaults to null, decoding succeeds when the mail key
 * is absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class MailData(val mail: MailView? = null)
