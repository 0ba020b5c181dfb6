package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * The default lets a body without an id field still decode.
 */
@Serializable
private data class NoteIdData(val id: String = "")
