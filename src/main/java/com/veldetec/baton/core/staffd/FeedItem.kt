package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * staffd feed items — collected entries, each tied to a subscription via
 * subscription_id.
 *
 * 信息流条目 — 按 subscription_id 归属到具体订阅；每条**没有** `id`、**没有** `kind`，
 * 只有这些字段；`channel` 可空。
 */
@Serializable
data class FeedItem(
    val subscription_id: String = "",
    val source: String = "",
    val channel: String? = null,
    val title: String = "",
    val url: String = "",
    val published_at: String? = null,
    val summary: String = "",
    val collected_at: String? = null,
    val stock_name: String? = null,
    val avatar_url: String? = null,
    // 封面图 URL，可缺省
    val cover: String? = null,
    // 条目所属 watch 的 id / 主题，可缺省
    val watch_id: String? = null,
    val watch_topic: String? = null,
)
