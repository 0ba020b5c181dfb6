package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/** A device's shares and its grant mode (`control` omitted ⇒ "default"). */
@Serializable
data class HomeNodeDeviceMy(
    val name: String = "",
    val online: Boolean = false,
    val shares: List<FsShare> = emptyList(),
    val control: String = "default",
    val accounts: JsonArray? = null,
)
