/*
 * Serializable wrapper holding a list of YuanMemory entries.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * An absent memories field decodes as an empty list.
 */
@Serializable
internal data class MemoriesData(val memories: List<YuanMemory> = emptyList())
