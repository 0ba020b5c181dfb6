/*
 * Renders a scrollable feed screen: a row of filter chips, then the selected list grouped under
 * day headings, with a status panel when the list is empty and a footer while more items load. All
 * data and selection state come from FeedStore flows collected here, and taps call back into
 * FeedStore (setFilter, toggle) so the screen redraws from the updated flows. Paging is driven by
 * watching the list's scroll layout and calling FeedStore.loadMore when the final item becomes
 * visible. An expanded row offers two actions: handing a prompt string to the caller or opening
 * the row's link.
 */
package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.fmt.dayLabel
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.fmt.parseIso
import com.veldetec.baton.core.staffd.FeedItem
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.SectionBand
import com.veldetec.baton.ui.components.ShapePill
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

/**
 * Each pair is the filter key, then the chip label. The empty key selects the unfiltered feed,
 * which both the else branch of the row selection and the no-subscriptions check below rely on.
 */
private val FILTERS = listOf("" to "订阅流", "stock" to "🪙 财经", "watch" to "🔭 追踪")

/** 条目没有 id：用订阅 + 链接（无链接时用标题）拼 key。 */
internal fun itemKey(it: FeedItem) = "${it.subscription_id}|${it.url.ifEmpty { it.title }}"

/**
 * Rows under one label; data-class equality compares the label and every row.
 */
private data class DayGroup(val label: String, val rows: List<FeedItem>)

/**
 * Suspends until FeedStore.loadMore returns, so call it from a coroutine.
 */
private suspend fun loadMoreFeed() {
    /**
     * Wrapped as a suspend call so the scroll collector below waits for each load before it
     * handles its next emission.
     */
    FeedStore.loadMore()
}

/** 动态：频道筛选 + 按天分组的条目，点开看摘要，滑到底加载下一页。 */
@Composable
fun FeedTab(state: LazyListState, onAskXiaogong: (String) -> Unit, onGoSubs: () -> Unit) {
    val context = LocalContext.current
    // Held as State rather than delegated so the same holder can be passed to each chip, which
    // reads its value itself.
    val filter = FeedStore.filter.collectAsState()
    val all by FeedStore.items.collectAsState()
    val stock by FeedStore.stockItems.collectAsState()
    val watch by FeedStore.watchItems.collectAsState()
    val loading by FeedStore.loading.collectAsState()
    val stockLoading by FeedStore.stockLoading.collectAsState()
    val watchLoading by FeedStore.watchLoading.collectAsState()
    val loadingMore by FeedStore.loadingMore.collectAsState()
    val error by FeedStore.error.collectAsState()
    val subs by FeedStore.subs.collectAsState()
    val openKey by FeedStore.openKey.collectAsState()
    val readKeys by FeedStore.readKeys.collectAsState()
    // Keyed on Unit, so it starts on first composition and recomposition does not restart it.
    LaunchedEffect(Unit) { FeedStore.loadOnce() }
    // 最后一行露出时拉下一页（loadMore 自己判断还有没有）
    LaunchedEffect(state) {
        // True when the last visible index equals the last index of the whole list. With an empty
        // list, lastOrNull gives null, which never equals -1. snapshotFlow drops repeated equal
        // values, so loadMoreFeed runs once per false-to-true change, e.g. on reaching index 29 of
        // 30 items, and not again until the bottom scrolls away and back. The count includes the
        // chip, status, header and footer items.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index == state.layoutInfo.totalItemsCount - 1 }
            .collect { if (it) loadMoreFeed() }
    }
    // Picks the list and its own loading flag for the active filter; any key other than stock or
    // watch falls back to the main feed.
    val (rows, busy) = when (filter.value) {
        "stock" -> stock to stockLoading
        "watch" -> watch to watchLoading
        else -> all to loading
    }
    // groupBy keeps keys in first-seen order, so groups follow the order of rows. A row whose
    // published_at is missing or fails parseIso lands in the 更早 group wherever it sits.
    val groups = rows.groupBy { r -> parseIso(r.published_at)?.let(::dayLabel) ?: "更早" }.map { (k, v) -> DayGroup(k, v) }

    LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(top = 10.dp, bottom = 26.dp)) {
        // A fixed key keeps the chip row's identity stable while the items below it change.
        item("chips") {
            LazyRow(contentPadding = PaddingValues(horizontal = StudioLayout.gutter), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(FILTERS.size) { i -> FeedTabItem(FILTERS, filter, i) }
            }
        }
        when {
            // Status panels show only for an empty list. Their priority is loading, then error,
            // then the no-subscriptions prompt (main feed only), then a plain empty message.
            rows.isNotEmpty() -> {}
            busy -> item("loading") { StatePanel("正在拉取…") }
            error.isNotEmpty() -> item("error") { StatePanel(error) }
            filter.value == "" && subs.isEmpty() -> item("nosubs") {
                Column(Modifier.fillMaxWidth()) { StatePanel("还没订阅，先加几个源。"); GhostButton("去订阅", Modifier.padding(horizontal = 80.dp), onClick = onGoSubs) }
            }
            else -> item("empty") { StatePanel("暂时没有新动态") }
        }
        // Day labels are unique groupBy keys, so the day- item keys never collide within one list.
        groups.forEach { g ->
            item("day-${g.label}") { SectionBand(g.label, top = 12.dp, bottom = 6.dp) }
            items(g.rows) { r ->
                val key = itemKey(r)
                BleedSection {
                    // The whole padded row is the tap target. FeedStore.toggle decides open and
                    // read state, which comes back through openKey and readKeys.
                    Column(Modifier.fillMaxWidth().clickable { FeedStore.toggle(r) }.padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV)) {
                        // Titles whose key is in readKeys are dimmed.
                        Text(r.title, color = if (key in readKeys) StudioColors.muted else StudioColors.ink, fontSize = 14.sp, lineHeight = 21.sp)
                        // Empty parts are dropped before joining: source X with time 09:30 gives X
                        // · 09:30, while an empty source leaves just 09:30.
                        Text(listOf(r.source, itemTime(r.published_at.orEmpty())).filter { it.isNotEmpty() }.joinToString(" · "),
                            color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                        // Expansion follows the single openKey value held by FeedStore, compared
                        // against this row's key.
                        if (openKey == key) {
                            if (r.summary.isNotEmpty()) Text(r.summary, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 24.sp, modifier = Modifier.padding(top = 8.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Builds a prompt from the title and source, appends the link only
                                // when one exists, and hands the prompt to onAskXiaogong.
                                GhostButton("交给小元", Modifier.weight(1f)) { onAskXiaogong("帮我看看这条动态：《${r.title}》（来自${r.source}）" + if (r.url.isNotEmpty()) "。原文：${r.url}" else "") }
                                // The read-original button appears only for rows with a link.
                                if (r.url.isNotEmpty()) GhostButton("读原文", Modifier.weight(1f)) { openUrl(context, r.url) }
                            }
                        }
                    }
                    // The divider sits after the row content inside BleedSection, so every row,
                    // including a group's last, ends with one.
                    InsetDivider()
                }
            }
        }
        // The footer shows below all groups while loadingMore is set.
        if (loadingMore) item("more") { StatePanel("加载更多…") }
    }
}

/**
 * Takes the whole list and an index because the chip row uses the count-based items overload.
 */
@Composable
private fun LazyItemScope.FeedTabItem(items: List<Pair<String, String>>, filter: State<String>, i: Int) {
    // Each pair holds the filter key first, then its label.
    val (key, label) = items[i]
    // Chip shows selected when the current filter equals this key; tapping applies it.
    FilterChip(label, filter.value == key) { FeedStore.setFilter(key) }
}

/** 居中的一行灰字：加载中、出错、空。 */
@Composable
internal fun StatePanel(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 40.dp),
        color = StudioColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/** 胶囊筛选钮：选中时 accent 底色。 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background so the fill takes the pill shape. clickable comes before
    // padding so the padded area also responds to taps.
    Text(label, Modifier.clip(ShapePill).background(if (selected) StudioColors.accentSoft else StudioColors.card)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) StudioColors.accent else StudioColors.muted, fontSize = 13.sp)
}
