package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.StockCardInfo

/** 个股详情：内容卡 + 本标的简报条目；sources 为订阅 id → 订阅名。 */
data class StockDetailPayload(
    val name: String,
    val code: String,
    val info: StockCardInfo?,
    val items: List<CloudDigestItem>,
    val sources: Map<String, String>,
)
