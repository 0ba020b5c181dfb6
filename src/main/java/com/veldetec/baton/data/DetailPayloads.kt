/*
 * Builds source and stock detail payloads, turning fetch failures into empty or null parts instead
 * of throwing. For a stock, the card lookup and the snapshot item filter run concurrently and are
 * awaited together. The filter lists archives first, then loads one.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.staffd.StaffdClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 来源详情：走 staffd.fetchFeedPage 取前 50 条；失败 items 返空，Screen 上兜底。
 */
suspend fun buildSourceDetail(
    cloud: CloudClient,
    staffd: StaffdClient,
    sub: CloudSubscription
): SourceDetailPayload {
    val items = try {
        staffd.fetchFeedPage(sub.id, 50, 0).items
    } catch (e: Exception) {
        emptyList()
    }
    return SourceDetailPayload(sub = sub, items = items)
}

/**
 * 个股详情：内容卡(fetchStockCards) + 本标的简报条目(快照筛该标的)，两部分并行拉取。
 * code 为空时两部分都不拉；失败均兜空，前端各自兜底。
 */
suspend fun buildStockDetail(
    cloud: CloudClient,
    name: String,
    code: String,
    subs: List<CloudSubscription>
): StockDetailPayload = coroutineScope {
    // Both async blocks start before either await, so the two fetches overlap, and an empty code
    // skips both calls.
    val cardP = async {
        if (code.isEmpty()) null else try {
            cloud.fetchStockCards(listOf(code)).firstOrNull()
        } catch (e: Exception) {
            null
        }
    }
    val itemsP = async {
        if (code.isEmpty()) emptyList() else try {
            latestStockItems(cloud, code, subs)
        } catch (e: Exception) {
            emptyList()
        }
    }
    // 订阅 id → 订阅名
    StockDetailPayload(name, code, cardP.await(), itemsP.await(), subs.associate { it.id to it.name })
}

/**
 * 从分析快照(archives 里 edition 以 stock_ 开头的第一个)里找本标的的简报条目（未 mute 的）。
 * 按 subscription_id→sub.feed_url == code 匹配。
 */
private suspend fun latestStockItems(
    cloud: CloudClient,
    code: String,
    subs: List<CloudSubscription>
): List<CloudDigestItem> {
    val (_, archives) = cloud.listArchives()
    // Takes the first matching archive in listing order; if there is no stock_ archive, it returns
    // an empty list without a second call.
    val snapshot = archives.firstOrNull { it.edition.startsWith("stock_") } ?: return emptyList()
    val (_, items) = cloud.getArchive(snapshot.id)
    val subById = subs.associateBy { it.id }
    // An item whose subscription_id has no matching sub gives null, which never equals code, so it
    // is dropped.
    return items.filter { item ->
        item.feedback != "mute" && subById[item.subscription_id]?.feed_url == code
    }
}
