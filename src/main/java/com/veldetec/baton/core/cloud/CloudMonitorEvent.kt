package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * 云端监控事件；所有字段缺省为空字符串。
 */
@Serializable
data class CloudMonitorEvent(
    val id: String = "",
    val task_id: String = "",
    val kind: String = "",
    val exchange: String = "",
    val exchange_label: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
    val source_name: String = "",
    val published: String = "",
    val fingerprint: String = "",
    val created_at: String = "",
)
