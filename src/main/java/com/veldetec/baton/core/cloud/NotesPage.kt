package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 笔记分页数据。 */
@Serializable
data class NotesPage(
    val notes: List<CloudNote> = emptyList(),
    val cursor: String = "",
)
