/*
 * Builds a single-stock detail payload for a chosen suggestion, using the currently loaded
 * subscriptions, then publishes it through Shell's stockDetail state.
 */
package com.veldetec.baton.ui.app

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.StockSuggestion
import com.veldetec.baton.data.buildStockDetail

/** 点建议项 → 构建单票详情，并收起搜索预览。
 *  先 onClose 再推详情，最后清除 jumping。 */
internal suspend fun openStockSuggestion(
    container: AppContainer,
    suggestion: StockSuggestion,
    onClose: () -> Unit,
    subs: MutableState<List<CloudSubscription>>,
    jumping: MutableState<Boolean>,
) {
    // subs.value is read once here; if this build throws, closing, publishing and the jumping
    // reset are skipped.
    val payload = buildStockDetail(container.cloud, suggestion.name, suggestion.code, subs.value)
    onClose()
    Shell.stockDetail.value = payload
    jumping.value = false
}
