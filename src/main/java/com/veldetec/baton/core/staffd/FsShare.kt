/*
 * Serializable name and mode pair; a missing mode key decodes as "ro".
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class FsShare(
    val name: String = "",
    val mode: String = "ro"
)
