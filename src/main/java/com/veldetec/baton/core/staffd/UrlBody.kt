/*
 * Module-internal serializable body holding one required url, so decoding fails if that key is
 * missing.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
internal data class UrlBody(val url: String)
