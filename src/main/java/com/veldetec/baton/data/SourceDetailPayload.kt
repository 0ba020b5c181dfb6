package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.staffd.FeedItem

/** 源详情：订阅 + 条目。 */
data class SourceDetailPayload(
    val sub: CloudSubscription,
    val items: List<FeedItem>,
)
