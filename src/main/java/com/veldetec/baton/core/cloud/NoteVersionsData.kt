package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 笔记版本列表快照。
 */
@Serializable
internal data class NoteVersionsData(
    val versions: List<NoteVersionMeta> = emptyList(), // 版本列表
)
