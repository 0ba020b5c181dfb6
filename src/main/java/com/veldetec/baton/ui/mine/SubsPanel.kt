/*
 * Builds the subscriptions screen: the subscribed list with an optional login row, a collapsible
 * add section, and collapsible lists of tracked events and monitors. List data, errors and section
 * expansion come from SubsStore flows. The add flow keeps its own remembered state (selected type,
 * messages, scan picks, progress), and every add path, whether stock search, pasted link or
 * screenshot scan, goes through the local subscribe function. subscribe sets SubsStore.addBusy,
 * creates subscriptions one at a time, then clears the flag and calls SubsStore.refreshSilent.
 * Scan results and the login screen open as full-window popups driven by local flags.
 */
package com.veldetec.baton.ui.mine

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.StockSuggestion
import com.veldetec.baton.core.cloud.SubscriptionPut
import com.veldetec.baton.core.fmt.subStatus
import com.veldetec.baton.core.fmt.subTypeLabel
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.data.buildSourceDetail
import com.veldetec.baton.data.buildStockDetail
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.BleedRow
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.CollapseSection
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.GhostTone
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.SectionBand
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StatusDot
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

// 可添加（也可截图扫）的订阅类型
private val ADD_TYPES = listOf("stock", "wechat_mp", "douyin_watch")

/** 扫截图认的账号类型 = 当前选的添加类型。 */
internal fun scanKind(addType: MutableState<String>): String = addType.value

/** 这个类型下同名的已订阅过。 */
internal fun alreadySubbed(addType: MutableState<String>, name: String): Boolean =
    SubsStore.subs.value.any { it.type == scanKind(addType) && it.name == name }

/** 扫出的这一条勾不了：已订阅，或股票名没对上代码。 */
private fun pickLocked(addType: MutableState<String>, p: ScanPick): Boolean =
    alreadySubbed(addType, p.name) || (scanKind(addType) == "stock" && p.feed_url.isNullOrEmpty())

// 底部面板盖满整屏（面板在滚动页里，不能靠父布局撑满）
private val FullScreen = object : PopupPositionProvider {
    // Ignores the anchor and content size and always returns the window origin, so the popup
    // starts at the window's top-left corner.
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) = IntOffset.Zero
}

/**
 * 订阅与追踪：订阅列表（点开看个股/源详情）、添加订阅（搜股票 / 贴链接 / 扫截图批量订）、抖音登录、
 * 在追踪的事件、监控任务（点开看详情）。
 */
@Composable
fun SubsPanel(onOpenStock: (StockDetailPayload) -> Unit, onOpenSource: (SourceDetailPayload) -> Unit) {
    // The shared container supplies the cloud and stafd clients used for creating, resolving and
    // building details.
    val container = StudioApp.container
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val subs by SubsStore.subs.collectAsState()
    val watches by SubsStore.watches.collectAsState()
    val monitors by SubsStore.monitors.collectAsState()
    val err by SubsStore.err.collectAsState()
    val dyLogin by SubsStore.dyLogin.collectAsState()
    val addOpen by SubsStore.addOpen.collectAsState()
    val watchOpen by SubsStore.watchOpen.collectAsState()
    val monitorOpen by SubsStore.monitorOpen.collectAsState()

    // addType, addErr, addOk, scanning, scanNote and scanTruncated stay as MutableState holders
    // instead of delegates, because runScan and the scan helpers take the holders themselves and
    // write into them.
    val addType = remember { mutableStateOf("stock") }
    val addErr = remember { mutableStateOf("") }
    val addOk = remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<StockSuggestion?>(null) }
    var link by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // A snapshot list, so replacing an element in onToggle recomposes the scan sheet.
    val scanPicks = remember { mutableStateListOf<ScanPick>() }
    val scanning = remember { mutableStateOf(false) }
    val scanNote = remember { mutableStateOf("") }
    val scanTruncated = remember { mutableStateOf(false) }
    var scanOpen by remember { mutableStateOf(false) }
    // Counts requests processed in the current batch, failed ones included, so the scan sheet can
    // show progress; onConfirm resets it to zero.
    var scanDone by remember { mutableIntStateOf(0) }
    var dyOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so loadDouyinLogin starts on first composition only.
    LaunchedEffect(Unit) { loadDouyinLogin() }

    // 选好截图 → 识别；认出东西才弹清单
    val pickShot = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // runScan writes its results and messages into the holders passed in. The sheet opens
            // only if addErr is left empty, so a failed scan shows its error in the add section
            // instead.
            runScan(context, uri, container, scanPicks, addErr, addOk, scanning, addType, scanNote, scanTruncated)
            if (addErr.value.isEmpty()) scanOpen = true
        }
    }

    // 逐个创建订阅，完了重读列表；加的过程中不做静默刷新
    fun subscribe(items: List<SubscriptionPut>, done: (Int) -> Unit) {
        // adding is set synchronously before the coroutine starts. A second call, such as a double
        // tap or a scan confirm during a link add, therefore returns without doing anything, and
        // its done callback never runs.
        if (adding) return
        adding = true; addErr.value = ""; addOk.value = ""; SubsStore.addBusy = true
        scope.launch {
            var ok = 0
            for (req in items) {
                // A failed request does not stop the loop. ok counts successes and each failure
                // overwrites addErr, so with three items where the second fails, done gets 2 and
                // only that failure's message is shown.
                try { container.cloud.createSubscription(req); ok++ } catch (e: Exception) { addErr.value = e.message ?: "没订上" }
                scanDone++
            }
            // The flag is cleared first, so the refresh that follows runs with it already down.
            SubsStore.addBusy = false
            SubsStore.refreshSilent()
            adding = false
            // done runs after adding is false again, so the callbacks see the add controls enabled
            // and may reset the fields.
            done(ok)
        }
    }

    // Builds the detail payload in a coroutine from scope, then hands it to the caller. Stock rows
    // pass name, feed_url and the full subs list; other types pass the whole subscription with
    // both clients.
    fun open(s: CloudSubscription) = scope.launch {
        if (s.type == "stock") onOpenStock(buildStockDetail(container.cloud, s.name, s.feed_url, subs))
        else onOpenSource(buildSourceDetail(container.cloud, container.stafd, s))
    }

    Column(Modifier.fillMaxWidth()) {
        // Store-level errors show above the list, separate from the add section's addErr.
        if (err.isNotEmpty()) HintText(err, Modifier.padding(StudioLayout.gutter, 10.dp), color = StudioColors.bad)

        SectionBand("我的订阅（${subs.size}）")
        BleedSection {
            if (subs.isEmpty()) SubsPanelHint()
            // A divider goes before every row except the first, so none sits above the list or
            // after its end.
            subs.forEachIndexed { i, s ->
                if (i > 0) InsetDivider()
                BleedRow(onClick = { open(s) }) {
                    Column(Modifier.weight(1f)) {
                        Text(s.name, color = StudioColors.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // subStatus supplies both the dot tone and the status text.
                        val st = subStatus(s)
                        Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(st.tone)
                            Text(st.text, color = StudioColors.muted, fontSize = 12.sp)
                        }
                    }
                    Badge(subTypeLabel(s.type), BadgeTone.Dim)
                    Icon(Lc.chevronRight, null, Modifier.padding(start = 8.dp).size(18.dp), tint = StudioColors.muted)
                }
            }
            // 抖音号要靠登录态拉视频：staffd 接上才有
            if (Conf.staffdConfigured()) {
                InsetDivider()
                BleedRow {
                    Text("抖音登录", Modifier.weight(1f), color = StudioColors.ink, fontSize = 14.sp)
                    // A null login state counts as logged out; only configured == true shows as
                    // logged in.
                    Text(if (dyLogin?.configured == true) "已登录" else "未登录", Modifier.padding(end = 10.dp), color = StudioColors.muted, fontSize = 12.sp)
                    // Sets the flag that shows the login popup at the end of this function.
                    GhostButton("扫码登录") { dyOpen = true }
                }
            }
        }
        SectionGap()

        // Expansion lives in SubsStore.addOpen, so the section is read from and written to the
        // store instead of local state.
        CollapseSection("添加订阅", expanded = addOpen, inset = true, onToggle = { SubsStore.addOpen.value = it }) {
            Column(Modifier.padding(horizontal = StudioLayout.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching type clears both messages, so a result from the previous type is
                    // not left on screen.
                    ADD_TYPES.forEach { t ->
                        GhostButton(subTypeLabel(t), Modifier.weight(1f), if (addType.value == t) GhostTone.Active else GhostTone.Plain) {
                            addType.value = t; addErr.value = ""; addOk.value = ""
                        }
                    }
                }
                if (addType.value == "stock") {
                    // Editing the query clears picked, so the subscribe button disappears until a
                    // suggestion is chosen again.
                    StockSearchField(query, picked, { query = it; picked = null }, { picked = it })
                    // For stocks, the stock code goes in the third SubscriptionPut field, where
                    // the link and scan paths put feed_url. On success the search is cleared.
                    picked?.let { p ->
                        PrimaryButton(if (adding) "订着…" else "订阅 ${p.name}（${p.code}）", enabled = !adding) {
                            subscribe(listOf(SubscriptionPut("stock", p.name, p.code))) { n ->
                                if (n > 0) { addOk.value = "已订阅「${p.name}」"; query = ""; picked = null }
                            }
                        }
                    }
                } else {
                    // 公众号 / 抖音号：贴链接，daemon 解析出名称与 feed_url 再订
                    StudioTextField(link, { link = it }, Modifier.fillMaxWidth(), placeholder = "粘贴${subTypeLabel(addType.value)}的链接")
                    // Shown only for a non-blank link; the link is trimmed before resolving.
                    if (link.isNotBlank()) PrimaryButton(if (adding) "订着…" else "按链接订阅", enabled = !adding) {
                        // The type is captured before launching, so switching types while the link
                        // resolves does not change the type the result is subscribed under.
                        val kind = addType.value
                        scope.launch {
                            // A resolve failure clears addOk, shows the exception message or a
                            // fallback, and returns before subscribe is called.
                            val r = try { if (kind == "wechat_mp") container.stafd.resolveWechatMp(link.trim()) else container.stafd.resolveDouyinWatch(link.trim()) }
                            catch (e: Exception) { addOk.value = ""; addErr.value = e.message ?: "链接没解析出来"; return@launch }
                            // The link field is cleared only when at least one subscription
                            // succeeded.
                            subscribe(listOf(SubscriptionPut(kind, r.name, r.feed_url))) { n -> if (n > 0) { addOk.value = "已订阅「${r.name}」"; link = "" } }
                        }
                    }
                }
                // Disabled while a scan runs; opens the system content picker filtered to images.
                GhostButton(if (scanning.value) "认着…" else "扫截图批量订阅", Modifier.fillMaxWidth(), enabled = !scanning.value) { pickShot.launch("image/*") }
                if (addErr.value.isNotEmpty()) HintText(addErr.value, color = StudioColors.bad)
                if (addOk.value.isNotEmpty()) HintText(addOk.value, color = StudioColors.good)
            }
        }
        SectionGap()

        CollapseSection("事件追踪", subtitle = "${watches.size} 个", expanded = watchOpen, inset = true, onToggle = { SubsStore.watchOpen.value = it }) {
            Column {
                if (watches.isEmpty()) HintText("还没有在追踪的事件。", Modifier.padding(horizontal = StudioLayout.gutter))
                watches.forEachIndexed { i, w ->
                    if (i > 0) InsetDivider()
                    BleedRow {
                        Column(Modifier.weight(1f)) {
                            Text(w.topic, color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            if (w.gist.isNotEmpty()) HintText(w.gist, size = 12, maxLines = 2)
                        }
                        // Shows how many times the event has been hit, from hit_count.
                        Badge("命中 ${w.hit_count} 次", BadgeTone.Dim)
                    }
                }
            }
        }
        SectionGap()

        CollapseSection("监控任务", subtitle = "${monitors.size} 个", expanded = monitorOpen, inset = true, onToggle = { SubsStore.monitorOpen.value = it }) {
            Column {
                if (monitors.isEmpty()) HintText("还没有监控任务。", Modifier.padding(horizontal = StudioLayout.gutter))
                monitors.forEachIndexed { i, m ->
                    if (i > 0) InsetDivider()
                    // Tapping a monitor sets Shell.monitorDetail to it instead of calling a
                    // callback.
                    BleedRow(onClick = { Shell.monitorDetail.value = m }) {
                        Text(m.name, Modifier.weight(1f), color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only status active counts as running; any other value, including empty,
                        // shows as paused.
                        Badge(if (m.status == "active") "运行中" else "已暂停", if (m.status == "active") BadgeTone.Ok else BadgeTone.Dim)
                        Icon(Lc.chevronRight, null, Modifier.padding(start = 8.dp).size(18.dp), tint = StudioColors.muted)
                    }
                }
            }
        }
    }

    // The scan sheet covers the window through FullScreen. On confirm, scanDone restarts at zero
    // and every checked pick becomes a SubscriptionPut of the current scan kind. When the batch
    // ends, the sheet closes and reports the success count, even when it is zero.
    if (scanOpen) Popup(FullScreen) {
        // Select-all toggle: if every pick is already checked or locked, all are unchecked;
        // otherwise each unlocked pick is checked and locked ones stay unchecked. For example, A
        // checked, B locked and C unchecked gives A and C checked, and a second press unchecks all
        // three.
        ScanSheet(
            true, scanKind(addType), scanPicks, scanNote.value, scanTruncated.value, adding, scanDone,
            alreadySubbed = { alreadySubbed(addType, it) },
            pickLocked = { pickLocked(addType, it) },
            onToggle = { i -> scanPicks[i] = scanPicks[i].copy(checked = !scanPicks[i].checked) },
            onToggleAll = {
                val all = scanPicks.all { it.checked || pickLocked(addType, it) }
                for (i in scanPicks.indices) scanPicks[i] = scanPicks[i].copy(checked = !all && !pickLocked(addType, scanPicks[i]))
            },
            onConfirm = {
                scanDone = 0
                val kind = scanKind(addType)
                subscribe(scanPicks.filter { it.checked }.map { SubscriptionPut(kind, it.name, it.feed_url) }) { n ->
                    scanOpen = false; addOk.value = "订阅了 $n 个"
                }
            },
            onClose = { scanOpen = false },
        )
    }
    // The login popup closes through its callback, which resets dyOpen.
    if (dyOpen) Popup(FullScreen) { DouyinLoginSheet(true) { dyOpen = false } }
}
