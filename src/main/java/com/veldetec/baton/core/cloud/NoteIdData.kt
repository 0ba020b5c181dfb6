/*
 * Serializable holder for one id string, which takes its default when the field is absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class NoteIdData(val id: String = "")
