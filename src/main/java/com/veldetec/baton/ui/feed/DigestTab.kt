/*
 * Shows one digest edition from DigestStore as a lazy list. Depending on state, the list holds a
 * loading skeleton, an empty state, or the full set of sections: status lines, the header, picks
 * split into a top five and a collapsible rest, face groups, starred and per-stock verdicts, the
 * loose pool, the mute and drop queues, read items and older editions. DigestTab collects the
 * store's flows and rebuilds those groupings on each recomposition. It hands each item to
 * TimelineRow, which wires the row's detail buttons to DigestStore feedback, to memory and watch
 * creation through container.cloud, and to the ask callback. Per-item remember and watch flags
 * live in one JsonObject state. That state is loaded from the key-value store under "digest.acts"
 * and written back by markAct after each successful action. DigestStore.loadOnce runs on first
 * composition, and switching editions goes through DigestStore.loadEdition.
 */
package com.veldetec.baton.ui.feed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.MemoryPut
import com.veldetec.baton.core.cloud.SourceHealth
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.core.cloud.StockTech
import com.veldetec.baton.core.cloud.StockVerdict
import com.veldetec.baton.core.cloud.WatchPut
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.fmt.techExtras
import com.veldetec.baton.core.fmt.trendClass
import com.veldetec.baton.core.fmt.trendLabel
import com.veldetec.baton.core.fmt.whyLabel
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.data.buildStockDetail
import com.veldetec.baton.ui.components.BleedDivider
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.GhostTone
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.SectionBand
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ordered face codes mapped to section labels. linkedMapOf keeps insertion order, so groupedFaces
 * lists the face sections in exactly this order. faceOf treats any code not listed here as having
 * no face at all.
 */
private val FACE_LABELS = linkedMapOf("政策" to "政策面", "外围" to "外围市场", "资金" to "资金动向", "行业" to "行业动态")
/**
 * Maps impact grades to sort ranks, lowest first: 高 is 0, 中 is 1 and 低 is 2. A grade outside these
 * three has no entry, so a lookup for it returns null.
 */
internal val IMPACT_RANK = mapOf("高" to 0, "中" to 1, "低" to 2)
/**
 * Shared decoder that skips JSON fields the target classes do not declare, instead of failing on
 * them.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Returns the item's face code only when it is one of the FACE_LABELS keys. Null and unknown faces
 * both become "", which is how the pick, loose and group filters in DigestTab tell face items from
 * the rest.
 */
private fun faceOf(it: CloudDigestItem) = it.face?.takeIf { f -> f in FACE_LABELS } ?: ""

/**
 * Turns an edition id into its masthead label. A flash edition carries a time after the prefix:
 * "flash-0930" gives s = "0930" and the label "特刊 09:30". The split is fixed at two characters, so
 * "flash-930" would read "特刊 93:0".
 */
private fun editionLabel(e: String): String {
    if (e.startsWith("flash-")) {
        val s = e.removePrefix("flash-")
        return "特刊 ${s.take(2)}:${s.drop(2)}"
    }
    // Known regular and holdings editions get fixed names. Any other id falls back to the generic
    // 简报.
    return when (e) { "morning" -> "早刊"; "noon" -> "午刊"; "evening" -> "晚刊"; "daily" -> "日报"
        "stock_am" -> "持仓早报"; "stock_pm" -> "持仓午报"; else -> "简报" }
}
/**
 * Same prefix test as editionLabel. DigestHeaderRow uses it to choose the warning colours for
 * flash editions.
 */
private fun isFlash(e: String) = e.startsWith("flash-")

/**
 * Formats a year-month-day string as month, day and weekday. A month part "03" and day part "05"
 * print as 3月5日, because the parts are parsed to Int first. A missing or non-numeric part returns
 * "" early through return@run.
 */
private fun dateLabel(isoDate: String): String = run {
    val parts = isoDate.split("-")
    val y = parts.getOrNull(0)?.toIntOrNull() ?: return@run ""
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return@run ""
    val d = parts.getOrNull(2)?.toIntOrNull() ?: return@run ""
    // LocalDate.of throws on an impossible date, such as month 13 or day 31 in a 30-day month. The
    // catch turns that into "" as well.
    try {
        val dow = LocalDate.of(y, m, d).dayOfWeek.value % 7 // Mon=1..Sun=7 → Sun=0
        // Index 0 of this array is 日, which matches Sunday after the modulo. Wednesday, value 3,
        // picks 三.
        val zh = arrayOf("日","一","二","三","四","五","六")[dow]
        "${m}月${d}日 周$zh"
    } catch (e: Exception) { "" }
}

/**
 * Builds a one-line preview of an archive overview. Runs of whitespace, newlines included,
 * collapse to one space, and the result is trimmed. Text longer than 36 characters is then cut to
 * 36 and gets "…", so the result is at most 37 characters.
 */
private fun snippet(s: String): String {
    val t = s.replace(Regex("\\s+"), " ").trim()
    return if (t.length > 36) t.take(36) + "…" else t
}

/** 把浮点格式化成股票行情数字：整数去掉小数点（94.0→"94"），否则保留原值 */
private fun jsNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Builds the muted text beside the trend badge in StockBlock. The parts are the trend label, then
 * the close and range, then whatever techExtras returns, all joined by " · ".
 */
private fun techLine(t: StockTech): String {
    val parts = mutableListOf(trendLabel(t.trend))
    // A close of 0.0 counts as no price, so neither the close nor the one-year range is shown.
    if (t.close != 0.0) {
        // The range needs both ends to be non-zero. For example, close 12.0, lo 8.5 and hi 15.0
        // give "收 12 近一年股价波动 8.5~15" through jsNum.
        val wave = if (t.hi_52 != 0.0 && t.lo_52 != 0.0) {
            " 近一年股价波动 ${jsNum(t.lo_52)}~${jsNum(t.hi_52)}"
        } else ""
        parts.add("收 ${jsNum(t.close)}$wave")
    }
    techExtras(t).let { parts.addAll(it) }
    return parts.joinToString(" · ")
}

/**
 * Picks background and text colours for a stance badge. 多 or 利好 is tested first and gets the bad
 * pair, the same pair trendTone gives an up trend. 利空 contains 空 and lands in the second branch. A
 * stance that contains both 多 and 空 takes the first branch.
 */
private fun stanceTone(s: String): Pair<Color, Color> = when {
    s.contains("多") || s.contains("利好") -> StudioColors.badSoft to StudioColors.bad
    s.contains("空") -> StudioColors.goodSoft to StudioColors.good
    else -> StudioColors.panelSoft to StudioColors.muted
}
/**
 * Maps a trendClass result to colours. Only "up" and "down" are coloured; any other class gets the
 * neutral panel pair.
 */
private fun trendTone(cls: String): Pair<Color, Color> = when (cls) {
    "up" -> StudioColors.badSoft to StudioColors.bad     // A 股红涨
    "down" -> StudioColors.goodSoft to StudioColors.good // 绿跌
    else -> StudioColors.panelSoft to StudioColors.muted
}

/** 用系统浏览器/对应 App 打开 URL（无可打开 App 时静默忽略） */
internal fun openUrl(context: Context, url: String) {
    // An empty url does nothing, so rows without a link never fire an intent.
    if (url.isEmpty()) return
    try {
        // ACTION_VIEW lets the system pick the handler. Uri.parse does not validate, so a
        // malformed url only shows up as an exception here, and the catch drops it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) { /* 无浏览器等：静默 */ }
}

/**
 * Builds the whole digest tab. It reads every DigestStore flow it needs and derives the sections
 * from the current items on each recomposition. It then emits them into one LazyColumn, which uses
 * string keys per block and shares its scroll position through the caller's state. onGoSubs is
 * wired only from the empty state, onOpenStock is reached through openStock, and onAskXiaogong is
 * the ask target for every TimelineRow.
 */
@Composable
fun DigestTab(
    state: LazyListState,
    onGoSubs: () -> Unit,
    onOpenStock: (StockDetailPayload) -> Unit,
    onAskXiaogong: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The container's kv and cloud back the action flags below and the memory, watch and
    // stock-detail calls.
    val container: AppContainer = StudioApp.container
    // collectAsState recomposes the tab whenever a flow emits. The values are read through .value
    // further down, so each pass sees one consistent snapshot.
    val err = DigestStore.err.collectAsState()
    val busy = DigestStore.busy.collectAsState()
    val loaded = DigestStore.loaded.collectAsState()
    // currentArchive is the edition on screen; currentId and archives decide isHome and the past
    // list.
    val cur = DigestStore.currentArchive.collectAsState()
    val items = DigestStore.items.collectAsState()
    val subsState = DigestStore.subs.collectAsState()
    val archives = DigestStore.archives.collectAsState()
    val currentId = DigestStore.currentId.collectAsState()
    val openId = DigestStore.openId.collectAsState()
    // These three flags control the collapsible queues at the bottom and the per-edition read
    // list.
    val droppedOpen = DigestStore.droppedOpen.collectAsState()
    val mutedOpen = DigestStore.mutedOpen.collectAsState()
    val readOpen = DigestStore.readOpen.collectAsState()
    // fbNotes maps item ids to short notes shown in a row's detail panel and under queued rows.
    val publicNotes = DigestStore.fbNotes.collectAsState()
    val sourceHealth = DigestStore.sourceHealth.collectAsState()
    // stockVerdicts drives the starred hits, the verdict list and both missing-verdict counts.
    val stockVerdicts = DigestStore.stockVerdicts.collectAsState()
    // cardsInfo is read here by delegation; the verdicts item collects the same flow again for
    // StockVerdictRows.
    val cardsInfo: Map<String, StockCardInfo> by DigestStore.cardsInfo.collectAsState()
    // Keyed on Unit, so the load is launched each time DigestTab enters composition. Repeat calls
    // are left for DigestStore.loadOnce to handle.
    LaunchedEffect(Unit) { DigestStore.loadOnce() }
    // Holds per-item action flags shaped as item id → { "mem": "true", "watch": "true" }. They are
    // read from the key-value store under "digest.acts" only when this state is first created. A
    // missing entry, unparsable text or a non-object value all fall back to an empty object.
    val myFb = remember {
        mutableStateOf<kotlinx.serialization.json.JsonObject>(
            try { container.kv.getString("digest.acts")?.let { kotlinx.serialization.json.Json.parseToJsonElement(it).jsonObject } ?: kotlinx.serialization.json.JsonObject(emptyMap()) } catch (_: Throwable) { kotlinx.serialization.json.JsonObject(emptyMap()) }
        )
    }

    // The first archive in the list counts as home. Away from home the header offers 回到最新.
    val isHome = archives.value.isNotEmpty() && archives.value[0].id == currentId.value
    // Holds every archive except the one on screen. So the past list still offers the newest
    // edition while an older one is being viewed.
    val olderArchives = archives.value.filter { it.id != currentId.value }

    // Picked items without a known face, muted ones included. This list only decides whether the
    // 精选 header appears.
    val facePicks: List<CloudDigestItem> = items.value.filter { it.picked && faceOf(it).isEmpty() }
    val muted: List<CloudDigestItem> = items.value.filter { it.feedback == "mute" }
    // Muted picks are removed before the split. With 7 visible picks, the first 5 go to
    // facePickTop and the other 2 to facePickRest behind the 更多 toggle.
    val facePickVisible: List<CloudDigestItem> = facePicks.filter { it.feedback != "mute" }
    val facePickTop: List<CloudDigestItem> = facePickVisible.take(5)
    val facePickRest: List<CloudDigestItem> = facePickVisible.drop(5)
    // —— 散池（非 picked 且非 mute） ——
    val loose: List<CloudDigestItem> = items.value.filter { !it.picked && faceOf(it).isEmpty() && it.feedback != "mute" }
    // —— 六面分组（按 face 字段，排除 mute） ——
    val allVisible: List<CloudDigestItem> = items.value.filter { it.feedback != "mute" }
    // Builds one entry per face, in FACE_LABELS order, holding every non-muted item with that
    // face, picked or not. Faces with no items are dropped, so no empty header is drawn.
    val groupedFaces: List<Triple<String, String, List<CloudDigestItem>>> = FACE_LABELS.map { (code, label) ->
        Triple(code, label, allVisible.filter { faceOf(it) == code })
    }.filter { it.third.isNotEmpty() }

    // Stays empty when no source health is known, which hides the line. With 5 sources of which 4
    // report ok, it reads "来源 4/5 个正常 · 1 个拉取失败". The failure part is left off when all sources
    // are ok.
    val statusLine = sourceHealth.value.takeIf { it.isNotEmpty() }?.let { h ->
        val ok = h.values.count { it.ok }
        val fail = h.size - ok
        buildString {
            append("来源 ").append(ok).append("/").append(h.size).append(" 个正常")
            if (fail > 0) append(" · ").append(fail).append(" 个拉取失败")
        }
    }.orEmpty()
    // 精选剩余部分按订阅源分组，订阅已不存在的归到"其他来源"
    val subsById = subsState.value.associateBy { it.id }
    // groupBy keeps the order in which each subscription id first appears in facePickRest. Groups
    // stay separate per id, so two unknown ids produce two sections both titled 其他来源.
    val restBySub: List<Triple<String, String, List<CloudDigestItem>>> = facePickRest.groupBy { it.subscription_id }.map { (subId, list) ->
        Triple(subId, subsById[subId]?.name ?: "其他来源", list.toList())
    }
    // 已有研判时，还没出研判的来源数
    val missingVerdicts = if (stockVerdicts.value.isEmpty()) 0 else subsState.value.count { s -> s.type == "stock" && stockVerdicts.value.none { it.name == s.name } }
    // Captured once, so the null check below smart-casts it for every later block in this pass.
    val digest = cur.value

    // Sections are emitted in a fixed order. Each early return@LazyColumn ends the list for that
    // state, so nothing after it is added.
    LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(top = 10.dp, bottom = 26.dp)) {
            // 未加载完之前显示骨架占位
            if (!loaded.value) {
                // Grey placeholder bars: one block of three lines and three blocks of four at
                // fractional widths, then a blank 64 dp box, all in one keyed item.
                item("skeleton") {
                    val skelColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp)) {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Box(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(6.dp)).background(skelColor))
                                Box(Modifier.fillMaxWidth(0.82f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(skelColor))
                                Box(Modifier.fillMaxWidth(0.56f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(skelColor))
                            }
                            repeat(3) {
                                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Box(Modifier.fillMaxWidth(0.30f).height(10.dp).clip(RoundedCornerShape(5.dp)).background(skelColor))
                                    Box(Modifier.fillMaxWidth(0.86f).height(13.dp).clip(RoundedCornerShape(6.dp)).background(skelColor))
                                    Box(Modifier.fillMaxWidth(0.63f).height(13.dp).clip(RoundedCornerShape(6.dp)).background(skelColor))
                                    Box(Modifier.fillMaxWidth(0.26f).height(10.dp).clip(RoundedCornerShape(5.dp)).background(skelColor))
                                }
                            }
                            Box(Modifier.fillMaxWidth().height(64.dp))
                        }
                    }
                }
                // Stops here, so the sections below, which all read digest, are not built before
                // loading finishes.
                return@LazyColumn
            }

            // Loaded but with no current edition: a centred empty card replaces all sections.
            if (digest == null) {
                item("empty") {
                    // fillParentMaxSize sizes this item to the LazyColumn's viewport, so the card
                    // centres on screen.
                    Column(Modifier.fillParentMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        com.veldetec.baton.ui.components.EmptyCard(
                          "这里还是空的",
                          "过阵子再来转转，看看消息灵通人士都在聊啥。",
                          Modifier.padding(horizontal = 28.dp),
                        )
                        // The subscribe shortcut appears only when there are no subscriptions at
                        // all.
                        if (subsState.value.isEmpty()) {
                            TextButton(onClick = onGoSubs) { Text("去订阅") }
                        }
                    }
                }
                return@LazyColumn
            }

            item("status") {
                // Any failing source turns the health line into a warning, with a ⚠ prefix and the
                // error colour.
                val degraded = sourceHealth.value.values.any { !it.ok }
                Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
                    // The progress bar shows while DigestStore.busy is true; the sections below
                    // stay visible meanwhile.
                    if (busy.value) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    val e = err.value
                    if (!e.isNullOrEmpty()) {
                        Text(e, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                    }
                    if (statusLine.isNotEmpty()) {
                        Text(
                            (if (degraded) "⚠ " else "") + statusLine,
                            color = if (degraded) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Counts stock subscriptions whose name has no verdict. It is zero whenever
                    // there are no verdicts at all, so this line only appears alongside some
                    // verdicts.
                    if (missingVerdicts > 0) {
                        Text("$missingVerdicts 个来源暂无研判", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            item("indicators") {
                // picked here is every picked item, face items and muted ones included. So the
                // header count can be larger than the number of rows under 精选.
                Column { DigestHeaderRow(digest, items, items.value.filter { it.picked }, "", isHome, archives, scope) }
            }
            // —— 精选 ——
            if (facePicks.isNotEmpty()) {
                item("facePicks") {
                    Text("精选（此档瓜主们都把它们捞出来了）", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                }
                // The top five picks share one bleed section. Tapping a title opens its detail
                // through setMyActsFor(item.id, true), and a second tap closes it inside
                // TimelineRow.
                item("facePicksTop") {
                    // 有价值 in a row's detail toggles the user's own vote: sending valuable again
                    // clears it.
                    BleedSection { facePickTop.forEach { TimelineRow(it, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb) } }
                }
                // The 更多 block is emitted only when more than five picks are visible.
                if (restBySub.isNotEmpty()) {
                    item("facePicksMore") {
                        // rememberSaveable keyed on the digest id keeps the toggle across
                        // recreation. It resets to collapsed when another edition is opened.
                        val tog = rememberSaveable(digest.id) { mutableStateOf(false) }
                        // Sums over all source groups; groups of 3 and 2 give "更多 5 项".
                        val restCount = restBySub.sumOf { it.third.size }
                        Column {
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { tog.value = !tog.value }.padding(horizontal = 6.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                                Text(if (tog.value) "收起 $restCount 项 ⌃" else "更多 $restCount 项 ⌄", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                            }
                            if (tog.value) {
                                // Each source group gets its own subtitle with its count, followed
                                // by its rows.
                                restBySub.forEach { (_, name, list) ->
                                    Text("$name · ${list.size} 条", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                                    BleedSection { list.forEach { TimelineRow(it, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb) } }
                                }
                            }
                        }
                    }
                }
            }
            // —— 六面分组 ——
            groupedFaces.forEach { (code, label, list) ->
                item("face-$code") {
                    // A face header and its rows sit in one lazy item, so a whole group is laid
                    // out together.
                    Column {
                        Text("$label · ${list.size} 条", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                        BleedSection { list.forEach { TimelineRow(it, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb) } }
                    }
                }
            }
            // —— 自选 ⭐ 命中行（只渲染 starred 命中）——
            run {
                // Keeps verdicts whose name matches a starred subscription. Matching is by name,
                // so one starred subscription is enough even if another subscription shares that
                // name unstarred.
                val starredHits = stockVerdicts.value.filter { v -> subsState.value.any { it.name == v.name && it.starred } }
                if (starredHits.isNotEmpty()) {
                    item("starredTitle") {
                        Text("自选命中（⭐）", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                    }
                    starredHits.forEach { v ->
                        val code = subsState.value.firstOrNull { it.name == v.name }?.feed_url.orEmpty()
                        // The name falls back to the code when the verdict has no name.
                        val name = v.name.ifEmpty { code }
                        val verdict = v.stance
                        // Colours by the four known stance texts. Any other text gets the same
                        // colour as 不足以判断.
                        val c0 = when (verdict) {
                            "利好倾向" -> androidx.compose.ui.graphics.Color(0xFFE4470F)
                            "利空倾向" -> androidx.compose.ui.graphics.Color(0xFF6B7280)
                            "中性" -> androidx.compose.ui.graphics.Color(0xFF4DB8E8)
                            "不足以判断" -> androidx.compose.ui.graphics.Color(0xFF3A4A60)
                            else -> androidx.compose.ui.graphics.Color(0xFF3A4A60)
                        }
                        // Lazy list keys must be unique, so this relies on each starred hit
                        // resolving to a different feed_url.
                        item(key = "star-${code}") {
                            // The whole row opens the stock detail through openStock, which looks
                            // the subscription up again by name.
                            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surface).padding(10.dp).clickable { openStock(scope, onOpenStock, container, subsState, v.name) }, verticalAlignment = Alignment.CenterVertically) {
                                Text("⭐", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(end = 8.dp))
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(code, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 6.dp))
                                        Text(name.ifEmpty { code }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                        Text(verdict, style = MaterialTheme.typography.labelSmall, color = c0, fontWeight = FontWeight.Bold)
                                    }
                                    // The why text is cut to one line with an ellipsis here, while
                                    // StockBlock shows it in full.
                                    Text(v.why, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                    // Emitted only when there is at least one starred hit.
                    item("starredSpacer") { Spacer(Modifier.height(8.dp)) }
                }
            }
            // —— 持仓研判 ——
            if (stockVerdicts.value.isNotEmpty()) item("verdicts") {
                // hiddenCount is computed the same way as missingVerdicts, so the footnote and the
                // status line report the same number.
                BleedSection { StockVerdictRows(stockVerdicts, DigestStore.cardsInfo.collectAsState(), subsState, subsState.value.count { s -> s.type == "stock" && stockVerdicts.value.none { it.name == s.name } }, container, onOpenStock, scope) }
            }
            // —— 散池（其他瓜） ——
            if (loose.isNotEmpty()) {
                // Uses the same five-then-more split as the picks: 8 loose items give 5 rows at
                // once and "更多 3 项".
                val looseTop = loose.take(5)
                val looseRest = loose.drop(5)
                item("looseTitle") {
                    Text("散池（其他瓜） · ${loose.size} 条", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                }
                item("looseTop") {
                    BleedSection { looseTop.forEach { TimelineRow(it, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb) } }
                }
                // The 更多 block appears only when there are more than five loose items.
                if (looseRest.isNotEmpty()) {
                    item("looseMore") {
                        // A saveable flag separate from facePicksMore; both reset when the digest
                        // id changes.
                        val tog = rememberSaveable(digest.id) { mutableStateOf(false) }
                        Column {
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { tog.value = !tog.value }.padding(horizontal = 6.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                                Text(if (tog.value) "收起 ${looseRest.size} 项 ⌃" else "更多 ${looseRest.size} 项 ⌄", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                            }
                            if (tog.value) BleedSection { looseRest.forEach { TimelineRow(it, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb) } }
                        }
                    }
                }
            }
            // —— 已屏蔽（开队列）/ 其余更新（别再推这类）——
            if (muted.isNotEmpty() && !mutedOpen.value) item("muted") { Column { mutedSection(muted, mutedOpen.value, publicNotes.value, scope) } }
            // The 其余 toggle lists the loose pool again, with a per-row 别再推这类 link. Items that
            // already carry drop feedback are listed in the dropQueue block below.
            if (loose.isNotEmpty()) item("dropped") { Column { droppedSection(loose, droppedOpen.value, context, publicNotes.value, scope) } }
            // —— 已删除（恢复用）——
            if (droppedOpen.value) {
                // Lists items with drop feedback. This queue shows only while droppedOpen is true
                // and is closed by the button in its header.
                val dq = items.value.filter { it.feedback == "drop" }
                item("dropQueue") {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerLowest).padding(8.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("已删除", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            TextButton(onClick = { DigestStore.setDroppedOpen(false) }) { Text("收起队列 ⌃") }
                        }
                        if (dq.isEmpty()) {
                            Text("暂无已删除条目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp))
                        } else {
                            dq.forEach { x ->
                                Column(Modifier.padding(vertical = 8.dp)) {
                                    Text(DigestStore.subName(x.subscription_id), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    Text(x.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                                    // restoreItem runs in the tab's scope. dq is rebuilt from
                                    // items on every recomposition, so the row leaves the queue
                                    // once the store clears its feedback.
                                    TextButton(onClick = { scope.launch { DigestStore.restoreItem(x.id) } }) { Text("恢复到原状", color = MaterialTheme.colorScheme.primary) }
                                }
                            }
                        }
                    }
                }
            }
            // —— 已静音（可恢复到未动） ——
            if (mutedOpen.value) {
          // The muted toggle above is emitted only while this queue is closed. So mutedSection
          // always renders collapsed, and opening it swaps in this queue instead.
          item("muteQueue") {
                  Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerLowest).padding(8.dp)) {
                      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                          Text("已静音", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                          TextButton(onClick = { DigestStore.setMutedOpen(false) }) { Text("收起队列 ⌃") }
                      }
                      // The empty text shows when no muted items remain while the queue is still
                      // open, for example after every row was restored.
                      if (muted.isEmpty()) {
                          Text("暂无已静音条目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp))
                      } else {
                          muted.forEach { x ->
                              Column(Modifier.padding(vertical = 8.dp)) {
                                  Text(DigestStore.subName(x.subscription_id), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                  Text(x.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                                  // Uses the same restoreItem call as the drop queue, only with a
                                  // different label.
                                  TextButton(onClick = { scope.launch { DigestStore.restoreItem(x.id) } }) { Text("恢复到未动", color = MaterialTheme.colorScheme.primary) }
                              }
                          }
                      }
                  }
              }
          }
            // —— 已读（本档展开时，列出已有反馈的条目） ——
            if (readOpen.value[digest.id] == true) {
                // This lists any item with feedback other than mute or drop, such as valuable.
                // Those items also stay in their normal section above, and the "read-" key prefix
                // keeps the duplicate rows apart.
                val readItems = items.value.filter { !it.feedback.isNullOrEmpty() && it.feedback != "mute" && it.feedback != "drop" }
                // Here readOpen is keyed by digest id, while digestSection uses the same map with
                // section names as keys.
                readItems.forEach { x ->
                    item("read-${x.id}") {
                        TimelineRow(x, showActs = true, onDetail = { item -> scope.launch { submitValuable(item) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }, flags = myFb)
                    }
                }
            }
            // 往期
            if (olderArchives.isNotEmpty()) {
                // Past editions, one tappable row each, excluding the edition on screen.
                item(key = "past") {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        SectionBand("往期", top = 18.dp, bottom = 8.dp, color = StudioColors.ink, fontSize = 13)
                        BleedSection {
                            olderArchives.forEachIndexed { idx, d ->
                                if (idx > 0) InsetDivider()
                                // Remembered per scope and archive, so the click lambda is not
                                // rebuilt on every recomposition.
                                val open = remember(scope, d) { { openDigest(scope, d) } }
                                Column(
                                    modifier = Modifier.fillMaxWidth().clickable(onClick = open)
                                        .padding(horizontal = StudioLayout.gutter, vertical = 12.dp),
                                ) {
                                    // Shows the date label, " · " and the edition label, such as
                                    // 早刊 for a morning edition. An unparsable date leaves ""
                                    // before the separator.
                                    Text(dateLabel(d.digest_date) + " · " + editionLabel(d.edition), color = StudioColors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Normal)
                                    // The snippet line is skipped for editions without an
                                    // overview.
                                    if (d.overview.isNotEmpty()) {
                                        Text(snippet(d.overview), color = StudioColors.muted, fontSize = 13.sp, lineHeight = 20.sp,
                                            modifier = Modifier.padding(top = 2.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
  }

/** Digest meta line: edition badge + date + optional latest link. */
@Composable
private fun ColumnScope.DigestHeaderRow(
    digest: CloudDigest,
    itemsState: State<List<CloudDigestItem>>,
    picked: List<CloudDigestItem>,
    note: String,
    atLatest: Boolean,
    archives: State<List<CloudDigest>>,
    scope: CoroutineScope,
) {
    // Start padding is the full gutter, while the end padding is 8 dp narrower.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = StudioLayout.gutter,
                top = 14.dp,
                end = StudioLayout.gutter - 8.dp,
                bottom = 8.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flash editions get the warning colour pair; every other edition gets the neutral pair.
        MiniBadge(
            editionLabel(digest.edition),
            if (isFlash(digest.edition)) StudioColors.warnSoft else StudioColors.panelSoft,
            if (isFlash(digest.edition)) StudioColors.warn else StudioColors.muted,
            emphasized = true,
        )
        Text(dateLabel(digest.digest_date), color = StudioColors.muted, fontSize = 13.sp)
        // atLatest comes from isHome in DigestTab. Away from the home edition, a weighted spacer
        // pushes the link to the row's end.
        if (!atLatest) {
            Spacer(Modifier.weight(1f))
            // Keyed on scope and archives so the click lambda survives recomposition. The load
            // runs as a coroutine in scope and does not block the click.
            LinkAction("回到最新 ›", onClick = remember(scope, archives) {
                { scope.launch { loadFirstArchiveEdition(archives) } }
            })
        }
    }
    // The count line uses all items and the picked list the caller passes. With 40 items and 6
    // picked it reads "采到 40 条更新，选出 6 条", plus " · note" when note is not empty. It is hidden when
    // there are no items.
    val items = itemsState.value
    if (items.isNotEmpty()) {
        Text(
            "采到 ${items.size} 条更新，选出 ${picked.size} 条${
                if (note.isNotEmpty()) " · $note" else ""
            }",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = StudioLayout.gutter, end = StudioLayout.gutter, top = 0.dp, bottom = 12.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}

/** Stock block list plus the hidden holdings footnote. */
@Composable
private fun ColumnScope.StockVerdictRows(
    verdictsState: State<List<StockVerdict>>,
    cardsState: State<Map<String, StockCardInfo>>,
    subsState: State<List<CloudSubscription>>,
    hiddenCount: Int,
    container: AppContainer,
    onOpen: (StockDetailPayload) -> Unit,
    scope: CoroutineScope,
) {
    // Draws one StockBlock per verdict in the store's order, with an inset divider between blocks.
    verdictsState.value.forEachIndexed { i, v ->
        if (i > 0) InsetDivider()
        // Technical data is optional per block. cardTechOf yields null when the name, feed_url or
        // card cannot be found, and StockBlock then omits its trend row.
        val tech = cardTechOf(v.name, subsState.value, cardsState.value)
        // The click lambda is remembered with v among the keys, so a changed verdict gets a fresh
        // lambda.
        StockBlock(v, tech,
            onClick = remember(scope, subsState, onOpen, container, v) {
                { openStock(scope, onOpen, container, subsState, v.name) }
            },
        )
    }
    // Footnote for stock subscriptions that have no verdict in this edition.
    if (hiddenCount > 0) {
        Text(
            "另有 $hiddenCount 只持仓本期无新增消息",
            modifier = Modifier.padding(start = StudioLayout.gutter, end = StudioLayout.gutter, top = 6.dp, bottom = 12.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
}

/**
 * Collapsible list of muted items. It writes DigestStore.mutedOpen directly, but the arrow and the
 * list follow only the mutedOpen argument the caller passes.
 */
@Composable
private fun ColumnScope.mutedSection(
    mutedUpdates: List<CloudDigestItem>,
    mutedOpen: Boolean,
    titles: Map<String, String>,
    scope: CoroutineScope,
) {
    BleedDivider()
    FullGhostToggle(
        "${if (mutedOpen) "▾" else "▸"} 已屏蔽 ${mutedUpdates.size} 条（这类以后少推）",
    ) {
        // Flips the passed value, not the flow's current value.
        DigestStore.mutedOpen.value = !mutedOpen
    }
    if (mutedOpen) {
        BleedDivider()
        // titles holds per-item notes from the store, shown under the title when present. The
        // restore link calls DigestStore.restoreItem in the given scope.
        mutedUpdates.forEach { item ->
            DroppedRow(item.title, item.read_at != null, titles[item.id], null) {
                LinkAction("恢复推荐 ›", onClick = {
                    scope.launch {
                        DigestStore.restoreItem(item.id)
                    }
                })
            }
        }
    }
}

/**
 * Collapsible list of the updates passed in. Each row has a title that opens the item and a link
 * that dismisses it and records a demote_source taste.
 */
@Composable
private fun ColumnScope.droppedSection(
    droppedUpdates: List<CloudDigestItem>,
    droppedOpen: Boolean,
    context: Context,
    titles: Map<String, String>,
    scope: CoroutineScope,
) {
    BleedDivider()
    FullGhostToggle(
        "${if (droppedOpen) "▾" else "▸"} 其余 ${droppedUpdates.size} 条更新（看着不太相关）",
    ) {
        DigestStore.droppedOpen.value = !droppedOpen
    }
    if (droppedOpen) {
        BleedDivider()
        droppedUpdates.forEach { item ->
            DroppedRow(item.title, item.read_at != null, titles[item.id], {
                // A title tap goes to DigestStore.openItem with the current context.
                DigestStore.openItem(item, context)
            }) {
                LinkAction("别再推这类 ›", onClick = {
                    scope.launch {
                        // dismissItem runs first and the taste call follows in the same coroutine.
                        // If dismissItem throws, the taste is not sent.
                        DigestStore.dismissItem(item.id)
                        // With a subscription id, the topic is null and the source itself is
                        // demoted. Only items with an empty subscription id send their face as the
                        // topic.
                        DigestStore.putDigestTaste(
                            kind = "demote_source",
                            subscriptionId = item.subscription_id,
                            topic = if (item.subscription_id.isNotEmpty()) null else item.face,
                        )
                    }
                })
            }
        }
    }
}

/**
 * Loads an archived edition, then stamps its first-open time.
 */
private fun openDigest(scope: CoroutineScope, digest: CloudDigest) {
    scope.launch {
        val now = System.currentTimeMillis()
        // The stamp comes after the load, so if the load throws, the digest stays unmarked.
        loadDigestEdition(digest)
        // Only a digest not yet opened here gets stamped. The time is read when
        // the coroutine runs, not when openDigest is called.
        if (DigestStore.openedAt.value[digest.id] == null) DigestStore.markDigestOpened(digest.id, now)
    }
}

/**
 * Empty-state block with one button to the sources screen; its message depends on whether any
 * subscription exists.
 */
@Composable
private fun ColumnScope.ghostSourcesSection(
    subscriptions: List<CloudSubscription>,
    onOpenSources: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = StudioLayout.gutter, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With subscriptions, the text says the edition will come out on schedule; without any, it
        // asks the user to add sources first.
        Text(
            if (subscriptions.isNotEmpty()) "还没出刊，到点自动出，出来就在这。"
            else "还没订阅。先加几个源，今天就能出第一班。",
            color = StudioColors.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFE9ECF2))
                .clickable { onOpenSources() }
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Text(
                "去订阅源",
                color = StudioColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

// Draws the stock block: a verdict header with stance and impact badges, an optional
// explanation line, and an optional technical trend row for a given stock.
@Composable
private fun StockBlock(verdict: StockVerdict, tech: StockTech?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clickable name without a ripple indication
            Row(
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onClick() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(verdict.name, color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Normal)
                Text("›", color = StudioColors.muted, fontSize = 14.sp, modifier = Modifier.padding(start = 2.dp))
            }
            // The stance badge is always drawn, even when the stance is empty.
            val (stBg, stFg) = stanceTone(verdict.stance)
            MiniBadge(verdict.stance, stBg, stFg)
            // The impact badge appears only when an impact is set, and only 高 gets the warning
            // colours.
            if (verdict.impact.isNotEmpty()) {
                val hi = verdict.impact == "高"
                MiniBadge("大波动风险·" + verdict.impact,
                    if (hi) StudioColors.warnSoft else StudioColors.panelSoft,
                    if (hi) StudioColors.warn else StudioColors.muted)
            }
        }
        if (verdict.why.isNotEmpty()) {
            Text(verdict.why, color = StudioColors.ink, fontSize = 13.sp, lineHeight = 22.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
        // trendClass reduces the raw trend to a class for trendTone. The badge label and the
        // techLine text come from the same tech value.
        if (tech != null) {
            val (tbg, tfg) = trendTone(trendClass(tech.trend))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 6.dp)) {
                MiniBadge(trendLabel(tech.trend), tbg, tfg)
                Text(techLine(tech), color = StudioColors.muted, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

// One flat run of digest rows: a two-digit position on the left, the subscription name on the right.
@Composable
private fun ColumnScope.flatRows(
    list: List<CloudDigestItem>,
    scope: CoroutineScope,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    context: Context,
    selectedId: State<String>,
    labels: State<Map<String, String>>,
    flags: MutableState<JsonObject>,
) {
    // Each row builds its own remembered callbacks keyed on the item, so rows that stay in the
    // list keep the same lambdas across recompositions.
    list.forEachIndexed { itemIndex, item ->
        if (itemIndex > 0) InsetDivider()
        val itemName = nameOf(subscriptions, item.subscription_id)
        val isSelected = selectedId.value == item.id
        val label = labels.value[item.id]
        val onToggle: () -> Unit = remember(item) { { DigestStore.toggleItem(item) } }
        val onMemory: () -> Unit = remember(scope, item) { { scope.launch { submitValuable(item) } } }
        val onWatch: () -> Unit = remember(scope, item) { { scope.launch { submitMute(item) } } }
        // The mem and watch flags come from the shared action JSON. Once set, they switch 记住 and
        // 追踪 to their done state in ItemDetail.
        val memTag = actOn(flags, item.id, "mem")
        val watchTag = actOn(flags, item.id, "watch")
        val onItemAction: (String) -> Unit = remember(subscriptions, scope, container, onAction, item) {
            { what: String -> itemAct(scope, flags, subscriptions, container, onAction, what, item) }
        }
        val onOpen: () -> Unit = remember(item, context) {
            {
                DigestStore.markRead(item)
                openUrl(context, item.url)
            }
        }
        // Arguments are positional. onMemory lands in DigestRowWithDetail's onOpen and onWatch in
        // its onDismiss, which ItemDetail wires to 有价值 and 别再推这类. This onOpen lands in onMore and
        // backs 读原文.
        DigestRowWithDetail(
            item,
            itemName,
            isSelected,
            label,
            onToggle,
            onMemory,
            onWatch,
            memTag,
            watchTag,
            onItemAction,
            onOpen,
            {
                // Shows itemIndex + 1 padded to two digits: index 0 shows "01" and index 9 shows
                // "10". padStart never truncates, so index 99 shows "100".
                Text(
                    text = (itemIndex + 1).toString().padStart(2, '0'),
                    modifier = Modifier.widthIn(min = 20.dp),
                    color = StudioColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 21.sp,
                )
            },
        ) {
            // The source name fills the trailing slot, capped at 132 dp and one line.
            Text(
                text = nameOf(subscriptions, item.subscription_id),
                modifier = Modifier.widthIn(max = 132.dp).align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 11.sp,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// A titled section of digest rows; sections after the first are set off by a full-width divider.
@Composable
private fun ColumnScope.sectionRows(
    sectionIndex: Int,
    title: String,
    list: List<CloudDigestItem>,
    scope: CoroutineScope,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    context: Context,
    selectedId: State<String>,
    labels: State<Map<String, String>>,
    flags: MutableState<JsonObject>,
) {
    // A full-width divider goes only between sections, never above the first.
    if (sectionIndex > 0) BleedDivider()
    Text(
        text = "$title（${list.size} 条）",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = StudioLayout.gutter, top = 12.dp, end = StudioLayout.gutter, bottom = 4.dp),
        color = StudioColors.muted,
        fontSize = 13.sp,
    )
    // Uses the same per-row wiring as flatRows, without the number column.
    list.forEachIndexed { itemIndex, item ->
        if (itemIndex > 0) InsetDivider()
        val itemName = nameOf(subscriptions, item.subscription_id)
        val isSelected = selectedId.value == item.id
        val label = labels.value[item.id]
        val onToggle: () -> Unit = remember(item) { { DigestStore.toggleItem(item) } }
        val onMemory: () -> Unit = remember(scope, item) { { scope.launch { submitValuable(item) } } }
        val onWatch: () -> Unit = remember(scope, item) { { scope.launch { submitMute(item) } } }
        val memTag = actOn(flags, item.id, "mem")
        val watchTag = actOn(flags, item.id, "watch")
        val onItemAction: (String) -> Unit = remember(subscriptions, scope, container, onAction, item) {
            { what: String -> itemAct(scope, flags, subscriptions, container, onAction, what, item) }
        }
        val onOpen: () -> Unit = remember(item, context) {
            {
                DigestStore.markRead(item)
                openUrl(context, item.url)
            }
        }
        // Same positional mapping as in flatRows. The lambda after the parentheses fills trailing,
        // so leading stays null.
        DigestRowWithDetail(
            item,
            itemName,
            isSelected,
            label,
            onToggle,
            onMemory,
            onWatch,
            memTag,
            watchTag,
            onItemAction,
            onOpen,
        ) {
            Text(
                text = nameOf(subscriptions, item.subscription_id),
                modifier = Modifier.align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Sends valuable feedback for the item in a new coroutine in scope; digestSection wires it to the
 * row's 有价值 button.
 */
private fun launchToggleRead(scope: CoroutineScope, item: CloudDigestItem) {
    scope.launch { submitValuable(item) }
}

/**
 * Sends mute feedback in a new coroutine; digestSection wires it to 别再推这类.
 */
private fun launchMarkSaved(scope: CoroutineScope, item: CloudDigestItem) {
    scope.launch { submitMute(item) }
}

/**
 * Only reorders the arguments for itemAct.
 */
private fun handleItemAction(
    item: CloudDigestItem,
    scope: CoroutineScope,
    actState: MutableState<JsonObject>,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    what: String,
) {
    itemAct(scope, actState, subscriptions, container, onAction, what, item)
}

/**
 * Flips the read-items flag for one section name through toggleReadOpen.
 */
private fun toggleSectionOpen(name: String, readOpen: State<Map<String, Boolean>>) {
    toggleReadOpen(readOpen, name)
}

/** One source block of the digest: header row, visible items and the read-items toggle. */
@Composable
private fun ColumnScope.digestSection(
    i: Int,
    items: List<CloudDigestItem>,
    name: String,
    readOpen: State<Map<String, Boolean>>,
    sourceHealth: State<Map<String, SourceHealth>>,
    highlightedId: State<String>,
    scope: CoroutineScope,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    context: Context,
    labels: State<Map<String, String>>,
    itemActionState: MutableState<JsonObject>,
) {
    // Sections after the first get a full divider above their header.
    if (i > 0) {
        BleedDivider()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = StudioLayout.gutter,
                top = 12.dp,
                end = StudioLayout.gutter,
                bottom = 4.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$name（${items.size} 条）",
            modifier = Modifier.weight(1f),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
        // Source health is looked up by the section name. So the 最近拉取失败 tag appears only when the
        // health map uses that same name as its key.
        if (sourceBadOf(name, sourceHealth.value)) {
            Text(
                "最近拉取失败",
                modifier = Modifier.padding(start = 4.dp),
                color = StudioColors.warn,
                fontSize = 11.sp,
            )
        }
    }
    // Visible items: unread + read items when declared open + the
    // currently-highlighted item even if marked read.
    val visible = items.filter {
        readOpen.value[name] == true ||
            it.read_at == null ||
            highlightedId.value == it.id
    }
    // Rows use the same positional wiring as flatRows, and the trailing slot shows the publish
    // time.
    visible.forEachIndexed { idx, item ->
        if (idx > 0) InsetDivider()
        val subName = nameOf(subscriptions, item.subscription_id)
        val isHighlighted = highlightedId.value == item.id
        val imp = labels.value[item.id]
        val onCardTap = remember(item) { { DigestStore.toggleItem(item) } }
        val onRead = remember(scope, item) { { launchToggleRead(scope, item) } }
        val onSave = remember(scope, item) { { launchMarkSaved(scope, item) } }
        val memBusy = actOn(itemActionState, item.id, "mem")
        val watchBusy = actOn(itemActionState, item.id, "watch")
        val onAct = remember(subscriptions, scope, container, onAction, item) {
            { what: String -> handleItemAction(item, scope, itemActionState, subscriptions, container, onAction, what) }
        }
        val onOpen: () -> Unit = remember(item, context) {
            { DigestStore.markRead(item); openUrl(context, item.url) }
        }
        DigestRowWithDetail(
            item,
            subName,
            isHighlighted,
            imp,
            onCardTap,
            onRead,
            onSave,
            memBusy,
            watchBusy,
            onAct,
            onOpen,
        ) {
            // Right-aligned publish time; hidden when empty.
            val t = itemTime(item.published_at.orEmpty())
            if (t.isNotEmpty()) Text(
                t,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 12.sp,
            )
        }
    }
    // The read toggle appears only when the section has at least one read item. n counts all of
    // them, including a highlighted one that is already shown.
    if (items.count { it.read_at != null } > 0) {
        InsetDivider()
        val n = items.count { it.read_at != null }
        val expanded = readOpen.value[name] == true
        // Keyed on readOpen and name, so the toggle lambda is reused across recompositions.
        val onToggle = remember(readOpen, name) { { toggleSectionOpen(name, readOpen) } }
        FullGhostToggle(
            if (expanded) "▾ 收起已读" else "▸ 已读 $n 条",
            color = StudioColors.muted,
            onClick = onToggle,
        )
    }
}

/**
 * Pill-shaped badge: the 99 dp corner radius is more than half of any badge height, so both ends
 * are fully rounded.
 */
@Composable
private fun MiniBadge(
    label: String,
    background: Color,
    textColor: Color,
    emphasized: Boolean = false,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 1.dp),
    ) {
        // Kept to a single line, so a long label widens the badge instead of wrapping.
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 17.sp,
            maxLines = 1,
        )
    }
}

/**
 * Title text for a row. Read items use the muted colour, and long titles stop at two lines with an
 * ellipsis.
 */
@Composable
private fun RowTitle(
    text: String,
    muted: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = if (muted) StudioColors.muted else StudioColors.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 21.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

/**
 * Small tinted label shown on rows whose feedback is valuable.
 */
@Composable
private fun RowScope.ValuedBadge() {
    Text(
        text = "有价值",
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .clip(RoundedCornerShape(6.dp))
            .background(StudioColors.good.copy(alpha = 0.09f))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = StudioColors.good,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 11.sp,
    )
}

/**
 * Draws one digest row with an optional detail panel. The parameters reach ItemDetail by position,
 * which renames them. onOpen becomes onValuable, onDismiss becomes onMute, and onMore becomes
 * onOpen for 读原文. isSelected becomes remembered and isMarked becomes watching, so callers must
 * fill them by that mapping.
 */
@Composable
private fun DigestRowWithDetail(
    item: CloudDigestItem,
    subtitle: String,
    expanded: Boolean,
    note: String?,
    onClick: () -> Unit,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    isSelected: Boolean,
    isMarked: Boolean,
    onFeedback: (String) -> Unit,
    onMore: () -> Unit,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The whole row, slots included, fires onClick; callers use it to open or close the detail.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        leading?.invoke(this)
        // Read items are dimmed through RowTitle's muted flag.
        RowTitle(item.title, muted = item.read_at != null, modifier = Modifier.weight(1f))
        // The 有价值 badge follows the title whenever the item carries valuable feedback, expanded or
        // not.
        if (item.feedback == "valuable") ValuedBadge()
        trailing?.invoke(this)
    }
    // The detail section is only shown below an expanded row.
    if (expanded) {
        BleedDivider()
        ItemDetail(item, subtitle, note, isSelected, isMarked, onFeedback, onOpen, onDismiss, onMore)
    }
}

// Detail of one digest entry: its text and the action buttons.
@Composable
private fun ItemDetail(
    item: CloudDigestItem,
    source: String,
    note: String?,
    remembered: Boolean,
    watching: Boolean,
    onAction: (String) -> Unit,
    onValuable: () -> Unit,
    onMute: () -> Unit,
    onOpen: () -> Unit,
) {
    // Detail panel: summary, why line, source and time, then two rows of buttons and an optional
    // note.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFFAFAF6))
            .padding(horizontal = StudioLayout.gutter, vertical = 14.dp),
    ) {
        if (item.summary.isNotEmpty()) {
            Text(item.summary, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 24.sp)
        }
        // "为什么看"：有则在详情里显示
        if (item.why.isNotEmpty()) {
            // whyLabel picks the prefix from the why text itself.
            Text(
                "${whyLabel(item.why)}：${item.why}",
                color = StudioColors.muted,
                fontSize = 13.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // 来源与时间——小字
        val time = itemTime(item.published_at.orEmpty())
        // The source is always shown; the time part is added only when itemTime returns something.
        val line = if (time.isEmpty()) "来自 $source" else "来自 $source · $time"
        Text(
            line,
            color = StudioColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // 操作按钮：记住 / 追踪 / 交给小元
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Once the mem flag is set, the label reads 已记住 with the Good tone and enabled is
            // false. rememberItem also returns early on that flag.
            GhostButton(
                if (remembered) "已记住" else "记住", Modifier.weight(1f),
                tone = if (remembered) GhostTone.Good else GhostTone.Plain, enabled = !remembered,
                onClick = { onAction("remember") },
            )
            // Behaves the same way for 追踪 once the watch flag is set.
            GhostButton(
                if (watching) "追踪中" else "追踪", Modifier.weight(1f),
                tone = if (watching) GhostTone.Good else GhostTone.Plain, enabled = !watching,
                onClick = { onAction("watch") },
            )
            // Always enabled; itemAct turns "ask" into a prompt for the ask callback.
            GhostButton(
                "交给小元", Modifier.weight(1f),
                onClick = { onAction("ask") },
            )
        }
        // 反馈：有价值 / 别再推这类，另有读原文
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Stays enabled; its tone shows whether valuable feedback is already set.
            GhostButton(
                "有价值", Modifier.weight(1f),
                tone = if (item.feedback == "valuable") GhostTone.Good else GhostTone.Plain,
                onClick = onValuable,
            )
            // The Bad tone marks an item that is already muted.
            GhostButton(
                "别再推这类", Modifier.weight(1f),
                tone = if (item.feedback == "mute") GhostTone.Bad else GhostTone.Plain,
                onClick = onMute,
            )
            // The read-original button appears only for items with a url; otherwise the other two
            // buttons share the row width.
            if (item.url.isNotEmpty()) {
                GhostButton("读原文", Modifier.weight(1f), onClick = onOpen)
            }
        }
        // 附注文本（如有）
        if (note != null) {
            // note carries the per-item message from DigestStore.fbNotes, such as the outcome of
            // remembering or watching.
            Text(
                note,
                color = StudioColors.ink,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** 过滤切换的 ghost toggle：整行可点、无点击涟漪，文字颜色默认 ink。 */
@Composable
private fun FullGhostToggle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = StudioColors.ink,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recompositions, while indication = null
    // drops the ripple.
    val hs = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = hs, indication = null, onClick = onClick)
            .padding(horizontal = StudioLayout.gutter, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text,
            color = color,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
        )
    }
}

/**
 * "被筛掉"条目的降权行骨架：只列标题（必要时在下方附一段来源说明），
 * 以次要信息样式出现（muted / 14sp / 常规字重），末尾细分割线。
 * [content] 为标题右侧的动作区；[onTitleClick] 非空时标题可点。
 */
@Composable
private fun DroppedRow(
    text: String,
    highlight: Boolean,
    subtitle: String?,
    onTitleClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title is clickable only when onTitleClick is not null, so muted rows, which pass
        // null, have static titles.
        Text(
            text,
            color = StudioColors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
            modifier = Modifier
                .weight(1f)
                .let { if (onTitleClick != null) it.clickable { onTitleClick() } else it },
        )
        content()
    }
    // The optional note sits under the row in the ink colour.
    if (subtitle != null) {
        Text(
            subtitle,
            color = StudioColors.ink,
            fontSize = 12.5.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(start = StudioLayout.gutter, end = StudioLayout.gutter, bottom = 10.dp),
        )
    }
    // The divider is always drawn, even after the last row.
    InsetDivider()
}

/**
 * Map-based counterpart of nameOf: unknown or missing ids fall back to 其他来源.
 */
private fun subNameOf(subId: String, subById: Map<String, CloudSubscription>): String =
    subById[subId]?.name ?: "其他来源"

/** 源名在健康表中且检查未通过时为 true。 */
private fun sourceBadOf(name: String, health: Map<String, SourceHealth>): Boolean =
    health[name]?.let { !it.ok } == true

/** 按源名找到订阅，再以其 feed_url 取技术卡；同名候选取 [subs] 中第一个。 */
private fun cardTechOf(name: String, subs: List<CloudSubscription>, cards: Map<String, StockCardInfo>): StockTech? {
    // Returns null when no subscription has that name; the first match wins.
    val sub = subs.firstOrNull { it.name == name } ?: return null
    // Subscriptions without a feed_url have no card key.
    val fu = sub.feed_url ?: return null
    // Also returns null when no card exists for that feed_url or the card carries no tech.
    return cards[fu]?.tech
}

/**
 * Suspends while the store loads the edition with this digest's id.
 */
private suspend fun loadDigestEdition(digest: CloudDigest) {
    DigestStore.loadEdition(digest.id)
}

/**
 * Reads archives.value[0] when the coroutine runs, so it loads whatever is first at click time,
 * not at composition.
 */
private suspend fun loadFirstArchiveEdition(archives: State<List<CloudDigest>>) {
    DigestStore.loadEdition(archives.value[0].id)
}

/**
 * Suspends until DigestStore.feedback returns; call it from a coroutine. Sending the same label
 * again clears it.
 */
private suspend fun submitValuable(item: CloudDigestItem) {
    DigestStore.feedback(item, "valuable")
}

/**
 * Same path as submitValuable, with the mute label. TimelineRow calls it from the app scope.
 */
private suspend fun submitMute(item: CloudDigestItem) {
    DigestStore.feedback(item, "mute")
}

/**
 * Looks up feed_url by name when the coroutine runs, using "" when no subscription matches. It
 * builds the payload through container.cloud and hands it to onOpenStock from inside the
 * coroutine.
 */
private fun openStock(scope: CoroutineScope, onOpenStock: (StockDetailPayload) -> Unit, container: AppContainer, subs: State<List<CloudSubscription>>, name: String) {
    scope.launch {
        val feedUrl = subs.value.firstOrNull { it.name == name }?.feed_url ?: ""
        onOpenStock(buildStockDetail(container.cloud, name, feedUrl, subs.value))
    }
}

// 反馈气泡动作
private fun nameOf(subs: State<List<CloudSubscription>>, id: String): String = subs.value.firstOrNull { it.id == id }?.name ?: "其他来源"
/**
 * Works like snippet with a caller-chosen limit: whitespace is collapsed and trimmed, then cut to
 * n with "…". With n = 60, a 75-character title becomes 60 characters plus the ellipsis.
 */
private fun clipStr(s: String, n: Int): String { val t = s.replace(Regex("\\s+"), " ").trim(); return if (t.length > n) t.take(n) + "…" else t }
/**
 * True only when acts has an object for id whose key holds a primitive with content "true". A
 * missing key or a non-primitive value gives false. The string "true" that markAct writes and a
 * JSON boolean true both pass.
 */
private fun actOn(acts: MutableState<JsonObject>, id: String, key: String): Boolean = acts.value[id]?.jsonObject?.get(key)?.let { v -> runCatching { v.jsonPrimitive.content == "true" }.getOrDefault(false) } == true
/**
 * Sets one flag for one item and persists the whole flag set.
 */
private fun markAct(acts: MutableState<JsonObject>, container: AppContainer, id: String, key: String) {
    // Copies the item's existing flags, so setting mem keeps watch and vice versa.
    val cur = acts.value[id]?.jsonObject?.toMutableMap() ?: mutableMapOf()
    cur[key] = JsonPrimitive("true")
    // A new outer JsonObject is assigned rather than mutated. The MutableState therefore sees a
    // new value, and every row reading actOn recomposes.
    acts.value = acts.value.toMutableMap().apply { put(id, JsonObject(cur)) }.let { JsonObject(it) }
    // Persisted as the full JSON text under the same "digest.acts" key that DigestTab reads when
    // its flag state is created.
    container.kv.putString("digest.acts", acts.value.toString())
}
/**
 * Saves the item as an "interest" memory through container.cloud, then sets mem. It returns at
 * once when mem is already set.
 */
private fun rememberItem(scope: CoroutineScope, acts: MutableState<JsonObject>, subs: State<List<CloudSubscription>>, container: AppContainer, it: CloudDigestItem) {
    if (actOn(acts, it.id, "mem")) return
    // Memory body, one part per line: the summary up to 300 characters, the 判词 up to 120 when why
    // is set, the source name, and the url. Empty parts, such as a missing url, are dropped before
    // joining.
    val content = listOf(clipStr(it.summary, 300), if (it.why.isNotEmpty()) "判词：${clipStr(it.why, 120)}" else "", "来自简报（${nameOf(subs, it.subscription_id)}）", it.url).filter { n -> n.isNotEmpty() }.joinToString("\n")
    // The flag is set only after createYuanMemory returns, so a failure leaves 记住 enabled. Either
    // way, a note keyed by item id goes into DigestStore.fbNotes; on failure it is the exception
    // message, or 没记上 when that is null.
    scope.launch { try { container.cloud.createYuanMemory(MemoryPut("interest", clipStr(it.title, 128), content, faceOf(it))); markAct(acts, container, it.id, "mem"); DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to "已记进我的记忆") } catch (e: Exception) { DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to (e.message ?: "没记上")) } }
}
/**
 * Creates a watch titled with the first 60 characters of the title. It returns early when watch is
 * already set.
 */
private fun watchItem(scope: CoroutineScope, acts: MutableState<JsonObject>, container: AppContainer, it: CloudDigestItem) {
    if (actOn(acts, it.id, "watch")) return
    // The description uses the first non-empty of why, summary and title, cut to 200 characters.
    // The flag and note follow the same success and failure split as rememberItem.
    scope.launch { try { container.cloud.createWatch(WatchPut(clipStr(it.title, 60), clipStr(it.why.ifEmpty { it.summary }.ifEmpty { it.title }, 200), "")); markAct(acts, container, it.id, "watch"); DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to "已开始追踪——后续动静会出现在动态页「追踪」里") } catch (e: Exception) { DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to (e.message ?: "追踪失败")) } }
}
/**
 * Builds a prompt from up to four parts joined with 。. The parts are the clipped title with its
 * source, the 判词 when why is set, the url when present, and a fixed closing request. Nothing is
 * sent to the cloud here; the text goes to onAskAi.
 */
private fun askAbout(subs: State<List<CloudSubscription>>, onAskAi: (String) -> Unit, it: CloudDigestItem) {
    val parts = mutableListOf("帮我判断这条简报消息：《${clipStr(it.title, 80)}》（来自${nameOf(subs, it.subscription_id)}）")
    if (it.why.isNotEmpty()) parts.add("小元的判词是：${clipStr(it.why, 120)}")
    if (it.url.isNotEmpty()) parts.add("原文：${it.url}")
    parts.add("说说这事跟我有什么关系、要不要行动、建议下一步")
    onAskAi(parts.joinToString("。"))
}
/**
 * Dispatches a detail action by name; any text other than remember, watch or ask does nothing.
 */
private fun itemAct(scope: CoroutineScope, acts: MutableState<JsonObject>, subs: State<List<CloudSubscription>>, container: AppContainer, onAskAi: (String) -> Unit, action: String, it: CloudDigestItem) {
    when (action) {
        "remember" -> rememberItem(scope, acts, subs, container, it)
        "watch" -> watchItem(scope, acts, container, it)
        "ask" -> askAbout(subs, onAskAi, it)
    }
}

/**
 * Flips one key of readOpen, treating a missing key as false, so the first call opens it. The new
 * map is built from the passed state and written to DigestStore.readOpen.
 */
private fun toggleReadOpen(readOpen: State<Map<String, Boolean>>, id: String) {
    DigestStore.readOpen.value = readOpen.value + (id to !(readOpen.value[id] ?: false))
}

/** 时间线一行：点标题展开动作区（记住/追踪/交给小元、有价值/别再推这类/读原文）。 */
@Composable
private fun TimelineRow(item: CloudDigestItem, showActs: Boolean, onDetail: (CloudDigestItem) -> Unit, onGoAsk: (String) -> Unit, publicNotes: State<Map<String, String>>, onOpenViews: (CloudDigestItem) -> Unit, flags: MutableState<JsonObject>) {
    // rememberCoroutineScope is tied to this row. So remember and watch calls launched through
    // itemAct are cancelled if the row leaves composition before they finish.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each row collects subs itself, for its source name and for the ask prompt.
    val subs = DigestStore.subs.collectAsState()
    // A row expands only when the store's openId equals its item id. The read list can repeat an
    // item, so both copies of that item open together.
    val open = showActs && DigestStore.openId.collectAsState().value == item.id
    // A muted row leaves the list, which cancels its own scope, so the mute and its handoff to
    // 小元 run in the app's scope.
    DigestRowWithDetail(item, nameOf(subs, item.subscription_id), open, publicNotes.value[item.id],
        onClick = { if (open) DigestStore.setMyActsFor(item.id, false) else onOpenViews(item) },
        onOpen = { onDetail(item) }, onDismiss = { StudioApp.container.scope.launch { submitMute(item) } },
        isSelected = actOn(flags, item.id, "mem"), isMarked = actOn(flags, item.id, "watch"),
        onFeedback = { itemAct(scope, flags, subs, StudioApp.container, onGoAsk, it, item) },
        onMore = { DigestStore.openItem(item, context) })
}
