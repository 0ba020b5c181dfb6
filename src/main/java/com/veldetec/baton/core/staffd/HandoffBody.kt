package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * This is private to this file, and text has no default, so decoding requires it.
 */
@Serializable
private data class HandoffBody(val text: String)
