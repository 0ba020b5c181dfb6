package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** Request body carrying a single required `type` field. */
@Serializable
private data class TestTypeBody(val type: String)
