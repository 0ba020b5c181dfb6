/*
 * Holds watch_id and watch_user strings, which kotlinx serializes under those exact field names.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
internal data class CloseWatchBody(
    val watch_id: String,
    val watch_user: String,
)
