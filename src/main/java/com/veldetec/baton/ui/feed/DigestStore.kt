/*
 * Holds the digest feed's state as process-wide StateFlows and keeps it in step with the cloud
 * client. load and refresh fetch the archive list and subscriptions and pick an edition;
 * loadEdition, or refresh when it moves to a new edition, fetches that edition's items, then
 * recomputes source health and stock verdicts, resets the thread id and starts a background card
 * fetch. UI actions patch items locally first and then write back through the cloud client. Mute
 * feedback and taste signals are also posted to the feed thread through the stafd client when it
 * is configured.
 */
package com.veldetec.baton.ui.feed

import android.content.Context
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.SourceHealth
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.core.cloud.StockVerdict
import com.veldetec.baton.core.fmt.nowIso
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** 简报的状态与读写：存档列表、当期条目、订阅，以及从当期解出的派生数据。 */
@Suppress("IfThenToElvis")
internal object DigestStore {
    /**
     * A getter, so every access reads StudioApp.container as it is at that moment rather than a
     * copy kept by the object.
     */
    private val c get() = StudioApp.container

    /**
     * Kept in the order listArchives returns; load, refresh and syncFeedThread all treat the first
     * element as the latest edition.
     */
    val archives = MutableStateFlow<List<CloudDigest>>(emptyList())
    val currentId = MutableStateFlow("")
    val currentArchive = MutableStateFlow<CloudDigest?>(null)
    val items = MutableStateFlow<List<CloudDigestItem>>(emptyList())
    val subs = MutableStateFlow<List<CloudSubscription>>(emptyList())
    val loaded = MutableStateFlow(false)
    val err = MutableStateFlow("")
    val busy = MutableStateFlow(false)
    val openId = MutableStateFlow("")      // 展开的 item（手风琴）
    val droppedOpen = MutableStateFlow(false)
    val mutedOpen = MutableStateFlow(false)
    val readOpen = MutableStateFlow<Map<String, Boolean>>(emptyMap())   // 已读折叠开合态
    val fbNotes = MutableStateFlow<Map<String, String>>(emptyMap())  // item id → 这条反馈的去向一句
    // 反馈转告小元用的线程 id：取当期的 thread_id，缺则取存档里第一个非空的。
    val feedThreadId = MutableStateFlow("")
    // 当期条目所属订阅的股票卡片：code → 卡。
    val cardsInfo = MutableStateFlow<Map<String, StockCardInfo>>(emptyMap())
    // 当期的源健康（维度名→SourceHealth），从 archive 的 source_health 解出。空=无该字段或解析失败。
    val sourceHealth = MutableStateFlow<Map<String, SourceHealth>>(emptyMap())
    // 当期投研简报（edition 以 stock_ 开头）的个股观点，按 impact 排序。其他版恒空。
    val stockVerdicts = MutableStateFlow<List<StockVerdict>>(emptyList())
    // 本机记下的每期首次打开时刻（ms）。
    val openedAt = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** 首次读档（loaded=false 才实读）。 */
    suspend fun loadOnce() { if (!loaded.value) load() }

    /**
     * Returns early when logged out, leaving loaded false so loadOnce tries again later; if it
     * throws, loaded also stays false and err holds the message.
     */
    suspend fun load() {
        if (!c.cloud.loggedIn.value) return
        err.value = ""; busy.value = true
        try {
            val (_, list) = c.cloud.listArchives()
            archives.value = list
            subs.value = c.cloud.listSubscriptions()
            // The current edition stays if it is still listed, otherwise the first archive is
            // used; an empty list clears the archive and items.
            val pick = when {
                currentId.value in list.map { it.id } -> currentId.value
                else -> list.firstOrNull()?.id.orEmpty()
            }
            if (pick.isNotEmpty()) loadEdition(pick) else {
                currentArchive.value = null; items.value = emptyList()
            }
            loaded.value = true
        } catch (e: Exception) { err.value = e.message ?: "读取简报失败" }
        finally { busy.value = false }
    }

    /**
     * currentId only changes after getArchive succeeds, so on failure the previous edition stays
     * in place with err set.
     */
    suspend fun loadEdition(id: String) {
        err.value = ""; busy.value = true
        try {
            val (a, its) = c.cloud.getArchive(id)
            currentId.value = id; currentArchive.value = a; items.value = its
            // Clears the open item, read folds and dropped section so none of them carry over into
            // the new edition.
            readOpen.value = emptyMap(); droppedOpen.value = false; openId.value = ""
            refreshDerived(a)   // 源健康/投研观点：从本期 archive 解出，与期绑定
            syncFeedThread()    // 跟着期走：翻到哪期用哪期自己的定址
            loadCardsAsync()    // 卡片按 code 后台取
        } catch (e: Exception) { err.value = e.message ?: "读取简报失败" }
        finally { busy.value = false }
    }

    /** 静默刷新：不设 busy、吞错；当前期原是最新期（或尚未选期）时跟到新的最新期，否则留在原期。 */
    suspend fun refresh() {
        // Skipped while busy is set, which covers any running load or loadEdition.
        if (!c.cloud.loggedIn.value || busy.value) return
        try {
            val oldEdition = currentId.value
            // Example: archives [B, A] with A current gives wasLatest false, so A is kept; with B
            // current and a new list [C, B], wasLatest is true and C is loaded.
            val wasLatest = oldEdition.isEmpty() || archives.value.firstOrNull()?.id == oldEdition
            val (_, list) = c.cloud.listArchives()
            archives.value = list
            subs.value = c.cloud.listSubscriptions()
            // The user switched edition during the suspending calls, so that choice is left
            // untouched.
            if (currentId.value != oldEdition) return
            // An older edition that still exists keeps its items; only the thread id is derived
            // again.
            if (!wasLatest && oldEdition in list.map { it.id }) { syncFeedThread(); loaded.value = true; return }
            val latest = list.firstOrNull()?.id.orEmpty()
            if (latest.isEmpty()) { currentArchive.value = null; items.value = emptyList() }
            else { val (a, its) = c.cloud.getArchive(latest)
                   // Same guard after the second suspending call.
                   if (currentId.value != oldEdition) return
                   currentId.value = latest
                   currentArchive.value = a; items.value = its; refreshDerived(a)
                   // UI state is reset and cards are fetched again only when the edition really
                   // changed; reloading the same latest edition keeps open items as they are.
                   if (latest != oldEdition) {
                       readOpen.value = emptyMap(); droppedOpen.value = false; openId.value = ""
                       loadCardsAsync()
                   } }
            syncFeedThread()
            loaded.value = true
        } catch (_: Exception) {}   // 静默刷新吞错
    }

    /** 本地替换 id 对应的条目。 */
    private fun patchItem(id: String, f: (CloudDigestItem) -> CloudDigestItem) {
        // Builds a new list so the StateFlow emits; an id that is not present leaves the contents
        // unchanged.
        items.value = items.value.map { if (it.id == id) f(it) else it }
    }

    /**
     * Tapping the open item closes it; tapping any other item opens it and marks it read.
     */
    fun toggleItem(it: CloudDigestItem) {
        openId.value = if (openId.value == it.id) "" else it.id
        if (openId.value.isNotEmpty()) markRead(it)
    }

    /** 本地先标已读，再后台回写。幂等：已读过不重复写。 */
    fun markRead(it: CloudDigestItem) {
        // read_at is checked on the copy that was passed in, so a stale copy whose read_at is
        // still null runs the patch and write-back again.
        if (it.read_at != null) return
        patchItem(it.id) { x -> x.copy(read_at = nowIso()) }
        c.scope.launch {
            // The coroutine looks the item up again when it runs and sends the feedback it carries
            // at that point; every error, including any from guard, is dropped.
            try { c.cloud.guard { c.cloud.itemFeedback(it.id, items.value.firstOrNull { x -> x.id == it.id }?.feedback.orEmpty()) } } catch (_: Exception) {}
        }  // 回写失败不打断阅读
    }

    /** 点原文=隐式已读，并以 surface=digest 记一次阅读（url 为空时记 digest:id）。 */
    fun openItem(it: CloudDigestItem, context: Context) {
        markRead(it)
        // An item with no url is tracked as digest:<id>, for example digest:42, and no page is
        // opened.
        c.cloud.trackRead(it.url.ifEmpty { "digest:${it.id}" }, "digest")
        if (it.url.isNotEmpty()) openUrl(context, it.url)
    }

    /** 反馈：落库 + 本地副本 + mute 时转告小元「这类以后少推」。每条的去向一句写进 fbNotes。 */
    suspend fun feedback(it: CloudDigestItem, v: String) {
        // Example: an item marked valuable gets valuable again, so an empty value is sent and the
        // note says the feedback was undone.
        val nv = if (it.feedback == v) "" else v          // 再点同一个 = 撤销
        try { c.cloud.itemFeedback(it.id, nv) }
        catch (e: Exception) {                            // 没落上云：去向写明
            val note = e.message?.let { m -> "反馈没存上：$m" } ?: "反馈没存上"
            // A failed write leaves the item's local feedback unchanged and sets only the note.
            fbNotes.value = fbNotes.value + (it.id to note); return
        }
        patchItem(it.id) { x -> x.copy(feedback = nv) }
        // Muting the expanded item also collapses it.
        if (nv == "mute" && openId.value == it.id) openId.value = ""   // 不值看：折叠离开
        val note =
            if (nv == "mute" && Conf.staffdConfigured() && feedThreadId.value.isNotEmpty())
                try {
                    c.stafd.postThreadHandoff(feedThreadId.value,
                        "简报反馈：这条以后别再推给我——《${it.title}》（${subName(it.subscription_id)}）")
                    "已转告小元：这类以后少推"      // 送达才这么说
                } catch (_: Exception) { "已记下；转告小元没送到，下期可能还会露面" }
            else if (nv == "mute") "已记下：这类以后少推"
            else if (nv == "valuable") "已记下：这类合口味"
            else "已撤销，这类恢复推送"
        fbNotes.value = fbNotes.value + (it.id to note)
    }

    fun setMutedOpen(v: Boolean) { mutedOpen.value = v }
    fun setDroppedOpen(v: Boolean) { droppedOpen.value = v }

    /** 展开/收起一条的动作区（与 toggleItem 同一手风琴）；展开即标已读。 */
    fun setMyActsFor(id: String, open: Boolean) {
        openId.value = if (open) id else ""
        // Marks the item read only if it is still in items.
        if (open) items.value.firstOrNull { it.id == id }?.let(::markRead)
    }

    /** 删掉一条（仅本地记 drop，进「已删除」可恢复）。 */
    fun dismissItem(id: String) = patchItem(id) { it.copy(feedback = "drop") }

    /** 恢复到未动：清掉反馈（云端同步）。 */
    suspend fun restoreItem(id: String) {
        // feedback turns an empty value into an empty value either way, so this clears every mark,
        // a local-only drop included.
        items.value.firstOrNull { it.id == id }?.let { feedback(it, "") }
    }

    /** 口味（如 demote_source）：转告小元，按订阅或话题；送不到就算了。 */
    suspend fun putDigestTaste(kind: String, subscriptionId: String?, topic: String?) {
        if (!Conf.staffdConfigured() || feedThreadId.value.isEmpty()) return
        // A subscription id takes priority over the topic; a null topic gives an empty name.
        val what = subscriptionId?.let { "来源「${subName(it)}」" } ?: "话题「${topic.orEmpty()}」"
        try { c.stafd.postThreadHandoff(feedThreadId.value, "简报口味（$kind）：$what 这类以后少推") } catch (_: Exception) {}
    }

    fun markDigestOpened(id: String, at: Long) { openedAt.value = openedAt.value + (id to at) }

    /** 按期刷新源健康与投研观点。 */
    private fun refreshDerived(a: CloudDigest?) {
        // A null archive clears both values, because empty source_health and missing verdicts both
        // parse to empty.
        sourceHealth.value = parseSourceHealth(a?.source_health.orEmpty())
        stockVerdicts.value = a?.let(::parseVerdicts).orEmpty()
    }

    private fun parseSourceHealth(raw: String): Map<String, SourceHealth> {
        if (raw.isEmpty()) return emptyMap()
        return try {
            // A top level that is not an object throws and yields an empty map. Example:
            // {"news":{"ok":true,"at":"x"}} gives news → ok=true, error=null, at="x". A value that
            // is not an object still gets an entry, with ok=false.
            val obj = json.parseToJsonElement(raw).jsonObject
            buildMap {
                for ((k, v) in obj) {
                    val o = v as? JsonObject
                    put(k, SourceHealth(
                        ok = (o?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false,
                        error = (o?.get("error") as? JsonPrimitive)?.contentOrNull,
                        at = (o?.get("at") as? JsonPrimitive)?.contentOrNull,
                    ))
                }
            }
        } catch (_: Exception) { emptyMap() }
    }

    /** 仅 stock_ 版解析 stocks JSON：缺 name 的项丢弃，stance 空记作「中性」。 */
    private fun parseVerdicts(a: CloudDigest): List<StockVerdict> {
        val s = a.stocks
        if (!a.edition.startsWith("stock_") || s.isNullOrEmpty()) return emptyList()
        return try {
            // Input that is not an array gives an empty list; malformed JSON lands in the catch.
            val arr = json.parseToJsonElement(s) as? JsonArray ?: return emptyList()
            // Results are sorted ascending by IMPACT_RANK, and an impact missing from it ranks 3;
            // sortedBy is stable, so equal ranks keep their JSON order.
            arr.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                // Only string names count, so a numeric or null name drops the entry.
                val name = (o["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: return@mapNotNull null
                if (name.isEmpty()) return@mapNotNull null
                StockVerdict(
                    name,
                    (o["stance"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifEmpty { "中性" } ?: "中性",
                    (o["impact"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(),
                    (o["why"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(),
                )
            }.sortedBy { IMPACT_RANK[it.impact] ?: 3 }
        } catch (_: Exception) { emptyList() }
    }

    /** 定址优先用本期自己的 thread_id。 */
    private fun syncFeedThread() {
        // An empty thread_id on the current archive is treated as missing.
        feedThreadId.value = currentArchive.value?.thread_id?.ifEmpty { null }
            ?: archives.value.firstOrNull { !it.thread_id.isNullOrEmpty() }?.thread_id.orEmpty()   // 当期缺：取存档里第一个有 thread_id 的
    }

    /** 后台取卡片。 */
    private fun loadCardsAsync() { c.scope.launch { loadCards() } }

    private suspend fun loadCards() {
        // Codes are the subscriptions' feed_url values. Items whose subscription is unknown give
        // an empty code and are filtered out, and duplicates collapse.
        val codes = items.value.map { subCode(it.subscription_id) }
            .filter { it.isNotEmpty() }.distinct()
        if (codes.isEmpty()) return                       // 无 code：保留原卡不动
        // associateBy keeps the last card for any repeated code.
        val m = try { c.cloud.fetchStockCards(codes).associateBy { it.code } }
                catch (_: Exception) { emptyMap() }       // 取不着就清空
        // Replaces the whole map, so cards for codes that are no longer present disappear.
        cardsInfo.value = m
    }

    /** 订阅的 feed_url（作卡片 code 用）；找不到返回空。 */
    fun subCode(id: String) = subs.value.firstOrNull { it.id == id }?.feed_url.orEmpty()
    /** 未登记的 id 记作「其他来源」。 */
    fun subName(id: String) = subs.value.firstOrNull { it.id == id }?.name ?: "其他来源"
}
