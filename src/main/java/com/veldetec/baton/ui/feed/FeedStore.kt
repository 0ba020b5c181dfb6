/*
 * Holds the feed screen's state for three channels as observable flows: the subscription feed
 * (filter ""), "stock" and "watch". Each channel loads pages of 50 through
 * container.stafd.fetchFeedPage and appends further pages on scroll. refresh fills subs before the
 * subscription feed is fetched, and the stock requests pass those subscription ids too, so stock
 * results follow whatever subs holds at that moment. Read keys are kept in kv as one
 * newline-joined string and restored in init. All channels share the single error flow, and each
 * refresh clears it when it starts.
 */
package com.veldetec.baton.ui.feed

import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.CloudWatch
import com.veldetec.baton.core.staffd.FeedItem
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 头条动态的状态：订阅流、财经（stock）、追踪（watch）三个频道。
 */
object FeedStore {
    /**
     * The container is read through a getter on every access, so StudioApp.container must already
     * be set when FeedStore is first touched, because init uses it straight away.
     */
    private val container: AppContainer get() = StudioApp.container
    val items = MutableStateFlow<List<FeedItem>>(emptyList())
    val total = MutableStateFlow(0)
    // 🪙 财经（stock 子频道）
    val stockItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val stockTotal = MutableStateFlow(0)
    // 🔭 追踪（watch 子频道）
    val watchItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val watchTotal = MutableStateFlow(0)
    val subs = MutableStateFlow<List<CloudSubscription>>(emptyList())
    val watches = MutableStateFlow<List<CloudWatch>>(emptyList())
    val loading = MutableStateFlow(false)      // 首屏/后台刷新
    val stockLoading = MutableStateFlow(false)
    val watchLoading = MutableStateFlow(false)
    val loadingMore = MutableStateFlow(false)  // 触底加载更多
    val error = MutableStateFlow("")
    val filter = MutableStateFlow("")          // "" = 订阅流, "stock" = 财经, "watch" = 追踪
    val openKey = MutableStateFlow("")
    val readKeys = MutableStateFlow<Set<String>>(emptySet())

    // 头像/封面加载失败的 id/key，用于回落显示
    val avatarBroken = MutableStateFlow<Set<String>>(emptySet())
    val coverBroken  = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Each call assigns a new set instead of mutating the old one, so the StateFlow emits; adding
     * an id that is already present gives an equal set and nothing is emitted.
     */
    fun markAvatarBroken(id: String)  { avatarBroken.value = avatarBroken.value + id }
    fun markCoverBroken(key: String)  { coverBroken.value  = coverBroken.value  + key }

    // 已读 key 按行存在 kv 里，启动时读回
    init {
        // Empty segments are dropped, so a missing or empty stored string gives an empty set.
        readKeys.value = container.kv.getString("baton.feed.read")
            ?.split("\n")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }

    fun markRead(key: String) {
        // Returning early skips the kv write for a key that is already read; every new key
        // rewrites the whole joined set.
        if (key in readKeys.value) return
        readKeys.value = readKeys.value + key
        container.kv.putString("baton.feed.read", readKeys.value.joinToString("\n"))
    }

    /** 展开/收起条目；展开即标记已读并上报 */
    fun toggle(it: FeedItem) {
        val key = itemKey(it)
        // Tapping the open item closes it, and tapping another replaces it, so at most one item is
        // open; only opening marks the item read and reports it.
        openKey.value = if (openKey.value == key) "" else key
        if (openKey.value != "") {
            markRead(key)
            // url 为空的条目用 key 上报
            container.cloud.trackRead(it.url.ifEmpty { key }, "feed")
        }
    }

    fun setFilter(t: String) {
        // Choosing the active filter again falls back to "" (the subscription feed). A channel is
        // fetched here only while its list is empty, in container.scope, so this function never
        // suspends.
        filter.value = if (filter.value == t) "" else t
        openKey.value = ""
        if (filter.value == "stock" && stockItems.value.isEmpty())
            container.scope.launch { refreshStock() }
        if (filter.value == "watch" && watchItems.value.isEmpty())
            container.scope.launch { refreshWatch() }
    }

    private fun mySubIds(): List<String> = subs.value.map { it.id }

    private var loadedOnce = false
    /**
     * The flag is set before refresh runs, so later calls return even if that first refresh
     * failed.
     */
    suspend fun loadOnce() { if (loadedOnce) return; loadedOnce = true; refresh() }

    suspend fun refresh() {
        // The spinner shows only when nothing is loaded yet, so a background refresh keeps the old
        // list on screen.
        loading.value = items.value.isEmpty(); error.value = ""
        try {
            subs.value = container.cloud.listSubscriptions()
        } catch (e: Exception) { loading.value = false; error.value = "订阅清单没拉到，稍后再试"; return }
        // With no subscriptions the feed is cleared and no page is requested.
        if (subs.value.isEmpty()) { items.value = emptyList(); total.value = 0; loading.value = false; return }
        try {
            val page = container.stafd.fetchFeedPage(
                null, 50, 0, null, mySubIds(), container.cloud.currentUserId())
            items.value = page.items; total.value = page.total
        } catch (e: Exception) { error.value = e.message ?: "动态没拉下来" }
        finally { loading.value = false }
    }

    suspend fun refreshStock() {
        stockLoading.value = true; error.value = ""
        try {
            // This request sends subscription ids but no user id; if subs is still empty, an empty
            // id list is sent.
            val page = container.stafd.fetchFeedPage(null, 50, 0, "stock", mySubIds(), null)
            stockItems.value = page.items; stockTotal.value = page.total
        } catch (e: Exception) { error.value = e.message ?: "财经没拉下来" }
        finally { stockLoading.value = false }
    }

    suspend fun loadWatches() {
        // On failure the watch list becomes empty rather than setting error.
        watches.value = try { container.cloud.listWatches() } catch (e: Exception) { emptyList() }
    }

    suspend fun refreshWatch() {
        watchLoading.value = true; error.value = ""
        try {
            val page = container.stafd.fetchFeedPage(
                null, 50, 0, "watch", null, container.cloud.currentUserId())
            watchItems.value = page.items; watchTotal.value = page.total
        } catch (e: Exception) { error.value = e.message ?: "追踪没拉下来" }
        finally { watchLoading.value = false }
    }

    /**
     * Compares loaded count with the server total for the active channel: 50 loaded of 120 gives
     * true, 120 of 120 gives false.
     */
    private fun hasMore(): Boolean = when (filter.value) {
        "stock" -> stockItems.value.size < stockTotal.value
        "watch" -> watchItems.value.size < watchTotal.value
        else -> items.value.size < total.value
    }

    /** 滑到底自动加载：拉下一页追加；失败时静默忽略。 */
    suspend fun loadMore() {
        // The loadingMore flag keeps scroll events from starting overlapping page loads.
        if (loadingMore.value || !hasMore()) return
        loadingMore.value = true
        try {
            when (filter.value) {
                "stock" -> {
                    // The offset is the current list size, e.g. 50 loaded fetches from 50; the
                    // total is replaced by the one from each page.
                    val page = container.stafd.fetchFeedPage(
                        null, 50, stockItems.value.size, "stock", mySubIds(), null)
                    stockItems.value = stockItems.value + page.items
                    stockTotal.value = page.total
                }
                "watch" -> {
                    val page = container.stafd.fetchFeedPage(
                        null, 50, watchItems.value.size, "watch", null, container.cloud.currentUserId())
                    watchItems.value = watchItems.value + page.items
                    watchTotal.value = page.total
                }
                else -> {
                    val page = container.stafd.fetchFeedPage(
                        null, 50, items.value.size, null, mySubIds(), container.cloud.currentUserId())
                    items.value = items.value + page.items
                    total.value = page.total
                }
            }
        } catch (e: Exception) {
        } finally { loadingMore.value = false }
    }

    /** 下拉刷新：全部频道（订阅流 + 当前子频道） */
    suspend fun pullRefresh() {
        // coroutineScope waits for both launches. Stock runs after refresh so it uses freshly
        // fetched subs, while watch, which sends no subscription ids, runs in parallel.
        coroutineScope {
            val stock = filter.value == "stock"
            launch { refresh(); if (stock) refreshStock() }
            if (filter.value == "watch") launch { refreshWatch() }
        }
    }

    /** 回前台时静默刷新 */
    suspend fun onResumeTick() {
        // Skipped only while a first-screen load is in progress; the steps then run one after
        // another, and stock is skipped when there are no subscriptions.
        if (!loading.value) refresh()
        loadWatches()
        if (filter.value == "stock" && subs.value.isNotEmpty()) refreshStock()
        if (filter.value == "watch") refreshWatch()
    }
}
