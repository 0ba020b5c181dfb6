package com.veldetec.baton.data

/** 本地 SQLite 搜索命中。 */
data class SearchHit(
    val sid: String,
    val goal: String,
    val role: String,
    val snippet: String,      // 命中片段
    val updatedAt: Long,
)
