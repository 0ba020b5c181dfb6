package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * Text has no default, so decoding requires it.
 */
@Serializable
internal data class HandoffBody(val text: String)
