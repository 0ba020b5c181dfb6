package com.veldetec.baton.data

/** 索引里的最小 session 信息。 */
data class SessionIdxRow(
    val id: String, val goal: String, val state: String,
    val updatedAt: Long, val createdAt: Long,
)
