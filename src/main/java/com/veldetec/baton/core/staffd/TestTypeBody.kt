package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** Request body carrying a single required `type` field. */
@Serializable
internal data class TestTypeBody(val type: String)
