/*
 * Renders a full-screen bill view with three parts: the monthly usage breakdown and task receipts
 * from the cloud client, and per-session usage from the staffd client. On first composition
 * refresh() fetches the bill, then the receipts, then the usage, and writes each result into
 * remembered Compose state that the layout reads; a failed fetch sets an error string instead of
 * throwing. Several states are kept both as a MutableState object and as a delegated var, so
 * top-level helpers can write to them from click handlers and coroutines while the layout reads
 * them directly. Receipts, day groups and the sessions inside each day all start at five rows and
 * grow by ten per tap.
 */
package com.veldetec.baton.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.core.cloud.ReceiptsData
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.cloud.BillItem
import com.veldetec.baton.core.cloud.BillView
import com.veldetec.baton.core.cloud.TaskReceipt
import com.veldetec.baton.core.staffd.UsageView
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.theme.StudioColors

import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Amounts of 100 or more are rounded to whole units, e.g. 123.6 gives "124". Smaller amounts keep
 * four decimals and then lose trailing zeros and any bare dot, so 0.12 gives "0.1200", then
 * "0.12", and 1.0 gives "1.0000", then "1.", then "1". An amount below 0.00005 rounds to "0.0000"
 * and ends as "0".
 */
private fun money(d: Double): String {
    return if (d >= 100) String.format("%.0f", d) // 大额取整
    else String.format("%.4f", d).trimEnd('0').trimEnd('.')
}

/**
 * Maps a receipt kind code to its display label; any code not listed here is shown as is.
 */
private fun kindText(s: String): String = when (s) {
    "memory.distill" -> "巩固记忆"
    "node.task" -> "跑任务"
    "email.send" -> "发邮件"
    else -> s
}

/**
 * A null cost shows as a dash, with no currency sign. z adds the approximate sign for estimated
 * figures, so costText(1.5, true) gives "≈¥1.5".
 */
private fun costText(d: Double?, z: Boolean): String {
    if (d == null) return "—"
    val head = if (z) "≈" else ""
    return head + "¥" + money(d)
}

// token 数满一万时以「万」为单位显示（1.2 万）；不足一万直接显示（180）
private fun wan(l: Long): String = if (l >= 10000) "%.1f 万".format(l / 10000.0) else "$l"

/**
 * Maps a session state to its label; unknown states are shown unchanged, so a new state still
 * appears even without a translation.
 */
private fun stateText(s: String): String = when (s) {
    "done" -> "完成"; "executing" -> "执行中"; "planning" -> "规划中"
    "stopped" -> "已停止"; "failed" -> "失败"; "created" -> "排队中"
    else -> s
}

/**
 * States not matched here, including unknown ones, fall back to the muted colour.
 */
private fun stateColor(s: String): Color = when (s) {
    "done" -> StudioColors.good
    "executing" -> Color(0xFF1D4ED8) // 蓝：执行中
    "stopped", "failed" -> StudioColors.bad
    else -> StudioColors.muted        // 其余（排队、规划中等）
}

/**
 * Session kind label for the small chip; unknown kinds pass through as is.
 */
private fun kindChip(s: String): String = when (s) {
    "chat" -> "聊天"
    "agent" -> "任务"
    else -> s
}

// 秒级时间戳 → 东八区日期 yyyy-MM-dd
private fun dayKey(l: Long): String {
    // The zone is fixed to GMT+08:00 whatever the device zone is, so day grouping and the
    // today/month keys agree for all users. The input is in seconds, hence the ×1000, and Calendar
    // months start at 0, hence the +1. For example, 0 gives 1970-01-01 08:00 in this zone, which
    // is "1970-01-01".
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
    calendar.timeInMillis = l * 1000
    return "%04d-%02d-%02d".format(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )
}

/**
 * Handles the sync link. It refetches only the staffd usage. The message state it is given is the
 * screen's errState, so a sync failure shows in the top error line and a successful sync clears
 * that line, including any earlier bill error.
 */
private fun onSyncClick(
    scope: CoroutineScope, syncing: MutableState<Boolean>,
    staffdClient: StaffdClient,
    receipts: MutableState<List<TaskReceipt>>,
    usage: MutableState<UsageView?>,
    message: MutableState<String>,
) {
    // Ignores taps while a sync is running. Together with the flag set on the next line, this
    // keeps at most one fetch in flight per screen.
    if (syncing.value) return
    syncing.value = true
    // Launched in the screen's remembered scope, so the fetch is cancelled when BillScreen leaves
    // the composition.
    scope.launch {
        try {
            usage.value = staffdClient.fetchUsage()
            message.value = ""
        } catch (e: Throwable) {
            // Catching Throwable would also catch coroutine cancellation. Rethrowing it lets the
            // cancelled coroutine end normally instead of writing an "offline" message.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // 失败时只给出提示，不中断界面
            message.value = "离线：${e::class.simpleName ?: "error"} — 待联通同步"
        } finally {
            // Runs on success, failure and cancellation alike, so the link never stays stuck on
            // "同步中…".
            syncing.value = false
        }
    }
}

// 每点一次，该分组多显示 10 条（默认显示 5 条）
private fun onShowMore(index: Int, shown: MutableState<Map<Int, Int>>) {
    val map = shown.value
    // A day group with no entry yet counts as 5 rows, so the first tap sets it to 15 and the next
    // to 25. Keys are positions in the date-sorted group list, not dates.
    val count = (shown.value[index] ?: 5) + 10
    // Builds a new map rather than changing the old one, so the assignment is a state change that
    // Compose sees and the UI recomposes.
    shown.value = map + (index to count)
}

/**
 * The screen owns all of its state through remember, so the state lives as long as this composable
 * stays in composition. onClose is called both from the system back gesture and from the top-left
 * chevron.
 */
@Composable
fun BillScreen(onClose: () -> Unit) {
    val cloud = StudioApp.container.cloud
    val stafd = StudioApp.container.stafd
    val scope = rememberCoroutineScope()
    // Takes over the system back action so it closes this screen through onClose instead of the
    // default back behaviour.
    BackHandler { onClose() }
    var loading by remember { mutableStateOf(false) }
    // errState is both read through the errMsg delegate and handed as an object to onSyncClick and
    // verifyReceiptChain, so writes from those helpers show up in the same error line.
    val errState = remember { mutableStateOf("") }
    var errMsg by errState
    var bill by remember { mutableStateOf<BillView?>(null) }
    // Kept as an object as well, because onSyncClick takes it as a parameter.
    val receiptsState = remember { mutableStateOf<List<TaskReceipt>>(emptyList()) }
    var receipts by receiptsState
    // The server-side receipt count, which can be larger than the list actually fetched.
    var receiptsTotal by remember { mutableStateOf(0L) }
    // The verify button's enabled state and label read this flag. The click handler sets it, and
    // the state object is passed to verifyReceiptChain.
    val verifyingState = remember { mutableStateOf(false) }
    var verifying by verifyingState
    // null means no verification has run yet, and the result line stays hidden; chainIndexState
    // holds the count shown in that line.
    val chainOkState = remember { mutableStateOf<Boolean?>(null) }
    val chainOk by chainOkState
    val chainIndexState = remember { mutableStateOf(0L) }
    val chainIndex by chainIndexState
    val usageState = remember { mutableStateOf<UsageView?>(null) }
    var usage by usageState
    val syncingState = remember { mutableStateOf(false) }
    // Number of receipts shown; it starts at 5 and grows through the "查看更多" row.
    var shownCount by remember { mutableStateOf(5) }
    var usageErr by remember { mutableStateOf("") }

    // 先读账单和使用记录，再单独读会话明细；会话明细失败不影响账单
    suspend fun refresh() {
        // Clears the old error before the fetch, so a later success does not leave a stale message
        // behind.
        loading = true
        errMsg = ""
        try {
            // If this throws, the catch below runs and the receipts lines are skipped, so the old
            // receipts stay as they were.
            bill = cloud.fetchBill()
            // 使用记录读取失败时只清空列表，不算账单失败
            val data: ReceiptsData? = runCatching { cloud.fetchReceipts(50) }.getOrNull()
            // When the receipts read fails, the list becomes empty and the total becomes 0, which
            // shows the "no receipts yet" card under the bill.
            receipts = data?.receipts ?: emptyList()
            receiptsTotal = data?.total ?: 0L
        } catch (e: Exception) {
            // The exception's own message is shown when it has one; otherwise a generic label is
            // used.
            errMsg = e.message ?: "账单读取失败"
        } finally {
            loading = false
        }
        // The usage read runs after loading is reset, even when the bill read failed. On failure
        // usage becomes null, which shows the usage error instead.
        usageErr = ""
        usage = try {
            stafd.fetchUsage()
        } catch (e: Exception) {
            usageErr = e.message ?: "会话明细没取到"
            null
        }
    }

    // The Unit key runs refresh() once when the screen enters composition; it is not rerun on
    // recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Box(
            Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            IconButton(
                Lc.chevronLeft, Modifier.align(Alignment.CenterStart),
                iconSize = 22.dp, tint = StudioColors.ink, contentDescription = "返回",
            ) { onClose() }
            Text(
                "账单", Modifier.align(Alignment.Center),
                color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            // Disabled while a verification runs, so repeated taps cannot start parallel runs.
            GhostButton(
                if (verifying) "验着…" else "验一验", Modifier.align(Alignment.CenterEnd),
                enabled = !verifying,
            ) {
                // The flag and the cleared error are set before launching, so the button is
                // disabled right away. The helper receives the state objects, and the chain result
                // line below reads chainOk and chainIndex.
                verifying = true; errMsg = ""
                scope.launch { verifyReceiptChain(cloud, chainOkState, chainIndexState, errState, verifyingState) }
            }
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp).padding(top = 4.dp, bottom = 30.dp),
        ) {
            // Shared error line for bill, sync and verification failures; it is hidden while the
            // string is empty.
            if (errMsg.isNotEmpty())
                Text(errMsg, fontSize = 12.sp, color = StudioColors.bad, modifier = Modifier.padding(top = 8.dp))
            // The loading hint appears only before any bill has arrived. A reload that already has
            // a bill keeps showing the old bill instead.
            if (loading && bill == null)
                Text("读取账单中…", fontSize = 13.sp, color = StudioColors.muted, modifier = Modifier.fillMaxWidth().padding(top = 20.dp))

            // Copied to a local val so the smart cast to non-null holds for the whole block.
            val b = bill
            if (b != null) {
                Text(
                    "${b.month} 用量分项", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = Color(0xFF374151), modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                )
                if (b.items.isNotEmpty()) {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card),
                    ) {
                        // A 1dp divider goes before every row except the first, so there is no
                        // line above the first item.
                        b.items.forEachIndexed { i, item: BillItem ->
                            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Items with an empty model_id get a placeholder label, so the row
                                // never shows a blank name.
                                Text(
                                    item.model_id.ifEmpty { "（未记模型）" }, Modifier.weight(1f),
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    color = StudioColors.ink, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    "${item.requests} 次 · ${item.tokens} token",
                                    fontSize = 12.sp, color = StudioColors.muted,
                                    modifier = Modifier.padding(horizontal = 6.dp),
                                )
                                Text(
                                    "¥${money(item.cost)}",
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink,
                                )
                            }
                        }
                        // The totals row uses the bill's own usage_tokens and usage_cost; it does
                        // not add up the item rows.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                        Row(
                            Modifier.fillMaxWidth().background(Color(0xFFFAFAF6)).padding(horizontal = 12.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("合计", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = StudioColors.ink)
                            Text(
                                "${b.usage_tokens} token", fontSize = 12.sp, color = StudioColors.muted,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                            Text("¥${money(b.usage_cost)}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = StudioColors.ink)
                        }
                    }
                    // 用量合计与扣费流水是否对得上
                    Text(
                        if (b.reconciled)
                            "账实相符：用量合计与扣费流水（¥${money(b.charge_total)}）分毫不差"
                        else
                            "账有出入：用量 ¥${money(b.usage_cost)} vs 流水 ¥${money(b.charge_total)}" +
                                "——后台班次按价目折算记账，与实扣存在口径差",
                        fontSize = 12.sp, color = if (b.reconciled) StudioColors.good else StudioColors.bad,
                        lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp),
                    )
                } else {
                    Text(
                        "这个月还没有用量。", fontSize = 12.sp, color = StudioColors.muted,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }

                // 办事回执流水
                Text(
                    "办事回执" + if (receiptsTotal > 0) "（$receiptsTotal）" else "",
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF374151),
                    modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                )
                // Shown only once a verification result exists. chainIndex is read as the number
                // checked on success and as the first mismatching position on failure.
                chainOk?.let {
                    Text(
                        if (it) "回执链验证通过：$chainIndex 条顺链重算分毫不差"
                        else "链对不上（第 $chainIndex 条起）——立刻反馈",
                        fontSize = 12.sp, color = if (it) StudioColors.good else StudioColors.bad,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                if (receipts.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)) {
                        // Only the first shownCount receipts are drawn. The list is at most the 50
                        // that refresh() requested.
                        receipts.take(shownCount).forEachIndexed { i, r: TaskReceipt ->
                            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp)) {
                                Text(r.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink, lineHeight = 21.sp)
                                // The id is cut to its first 8 characters for display; a shorter
                                // id is shown whole.
                                Text("${kindText(r.kind)} · 编号 ${r.id.take(8)}", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 2.dp))
                                if (r.outcome.isNotEmpty()) Text(r.outcome, fontSize = 12.5.sp, color = Color(0xFF374151), lineHeight = 19.sp, modifier = Modifier.padding(top = 3.dp))
                            }
                        }
                    }
                    // With 12 receipts, one tap sets shownCount to minOf(15, 12) = 12 and the row
                    // disappears. Before the tap it reads "还有 7 条".
                    if (receipts.size > shownCount) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                        Box(
                            Modifier.fillMaxWidth().clickable { shownCount = minOf(shownCount + 10, receipts.size) }.padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("查看更多（还有 ${receipts.size - shownCount} 条）", fontSize = 12.sp, color = StudioColors.muted) }
                    }
                    // Appears when the server holds more receipts than were fetched, e.g. a total
                    // of 80 with 50 fetched.
                    if (receiptsTotal > receipts.size) {
                        Text("显示最新 ${receipts.size} 条，共 $receiptsTotal 条", fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 6.dp))
                    }
                    Text(
                        "「验一验」把全部回执顺链重算一遍，防篡改也防丢。",
                        fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.padding(top = 6.dp),
                    )
                } else {
                    Text(
                        "还没有回执——小元办的每件事（发邮件/跑任务/巩固记忆）都会在这留一张条子。",
                        fontSize = 12.sp, color = StudioColors.muted, lineHeight = 19.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
            }

            // 会话明细——staffd 会话账；「同步」重取一次
            Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("会话明细", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF374151))
                // Sync reads syncingState directly, because the link label must follow the flag
                // that onSyncClick sets and clears.
                LinkAction(if (syncingState.value) "同步中…" else "同步") { onSyncClick(scope, syncingState, stafd, receiptsState, usageState, errState) }
            }
            // Local copy so the when branches can smart-cast it. The three branches are: an error
            // with no data, data loaded, and neither (still loading).
            val u = usage
            when {
                // The error shows only while no usage is loaded, so a sync that loads usage
                // replaces it. The final else branch covers only the state with no error and no
                // data yet.
                usageErr.isNotEmpty() && u == null -> Text(
                    "会话明细没取到：$usageErr",
                    fontSize = 12.sp, color = StudioColors.muted,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                )
                u != null -> {
                    // Today's key in GMT+8, e.g. "2024-03-09". The first 7 characters, "2024-03",
                    // then select the current month's days.
                    val todayKey = dayKey(System.currentTimeMillis() / 1000)
                    val monthPrefix = todayKey.take(7)
                    // Assumes u.days dates use the same zero-padded yyyy-MM-dd form that dayKey
                    // produces; otherwise prefix matching finds nothing.
                    val monthDays = u.days.filter { it.date.startsWith(monthPrefix) }
                    // The today/month summary card appears only when some day this month had at
                    // least one session.
                    if (monthDays.any { it.sessions > 0 }) {
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card),
                        ) {
                            // Two summary rows. "今日" uses only the day whose date equals todayKey,
                            // so a day with no entry gives an empty list, 0 tokens and a dash for
                            // cost.
                            listOf("今日" to u.days.filter { it.date == todayKey }, "本月" to monthDays)
                                .forEachIndexed { i, (label, days) ->
                                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                                    val tok = days.sumOf { it.tokens }
                                    // One missing day cost makes the whole total unknown, not a
                                    // partial sum. So costs of 1.2 and null give "—", and an empty
                                    // list gives "—" too.
                                    val cost: Double? = if (days.isEmpty() || days.any { it.cost == null }) null
                                    else days.sumOf { it.cost!! }
                                    // Days without a cache figure are left out of the average. For
                                    // example, 80 and 60 over two days show as 70, and a third day
                                    // with null changes nothing.
                                    val cacheDays = days.filter { it.cache_pct != null }
                                    Row(
                                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Color(0xFF374151))
                                        Text(
                                            "${wan(tok)} token · ${costText(cost, days.any { it.estimated })}",
                                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink,
                                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                                        )
                                        Text(
                                            if (cacheDays.isEmpty()) "" else "缓存命中 ${cacheDays.sumOf { it.cache_pct!! } / cacheDays.size}%",
                                            fontSize = 12.sp, color = StudioColors.muted,
                                        )
                                    }
                                }
                        }
                    }
                    // 按日分组，日期降序
                    val groups = u.items.groupBy { dayKey(it.ts) }
                        .toList()
                        .sortedByDescending { it.first }
                    // Remembered inside the u != null branch, so the day limit resets to 5 if the
                    // screen drops to the loading or error branch and comes back.
                    var daysLimit by remember { mutableIntStateOf(5) }
                    // 每个日分组各自展开的条数
                    val sessionsLimitState = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
                    // Per-group session limits, keyed by group position; an absent key means the
                    // default of 5.
                    val sessionsLimit by sessionsLimitState
                    // The groupBy key is the GMT+8 day. Zero-padded yyyy-MM-dd strings sort the
                    // same way as dates, so descending order puts today first. Sessions keep their
                    // order from u.items inside each group.
                    val shownGroups = groups.take(daysLimit)
                    if (groups.isEmpty()) {
                        Text(
                            "还没有会话账——跑一场任务或聊一句天就会在这记账。",
                            fontSize = 12.sp, color = StudioColors.muted,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        )
                    } else {
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card)) {
                            shownGroups.forEachIndexed { gi, (date, sessions) ->
                                if (gi > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                                // A day group may have no matching summary entry. It then shows 0
                                // tokens and a dash for cost, and is not marked as estimated.
                                val day = u.days.find { it.date == date }
                                // 日分隔条：日期 · 当日花销 · 当日口径
                                Row(
                                    Modifier.fillMaxWidth().background(Color(0xFFFAFAF6)).padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(date, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Color(0xFF374151))
                                    Text(
                                        "${wan(day?.tokens ?: 0L)} token · ${costText(day?.cost, day?.estimated ?: false)}",
                                        Modifier.weight(1f), fontSize = 12.sp, color = StudioColors.muted,
                                        textAlign = TextAlign.End,
                                    )
                                }
                                // Each day group starts with 5 sessions and grows by 10 per tap
                                // (onShowMore). With 12 sessions it goes 5, 15, and the more row
                                // disappears once all 12 fit.
                                for (s in sessions.take(sessionsLimit[gi] ?: 5)) {
                                    Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                                    Row(
                                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                                                    kindChip(s.kind), fontSize = 10.5.sp, color = Color(0xFF4B5563),
                                                    modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(Color(0xFFEEF2F7))
                                                        .padding(horizontal = 5.dp, vertical = 3.dp),
                                                )
                                                Text(
                                                    s.goal.ifEmpty { "（无标题）" }, Modifier.padding(start = 6.dp).weight(1f),
                                                    fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink,
                                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                )
                                            }
                                            // Falls back to a single token line when per-model
                                            // usage was not recorded or the list is empty.
                                            // Otherwise each model shows its name, or model_id
                                            // when the name is empty, with input/output tokens and
                                            // a cache figure only when one exists.
                                            Text(
                                                if (!s.usage_recorded || s.models.isEmpty()) "未记模型 · ${wan(s.tokens)} token"
                                                else s.models.joinToString("；") { m ->
                                                    val name = m.name.ifEmpty { m.model_id }
                                                    val cache = m.cache_pct?.let { " · 缓存 $it%" } ?: ""
                                                    "$name · 输入 ${wan(m.prompt)} · 输出 ${wan(m.completion)}$cache"
                                                },
                                                fontSize = 12.sp, color = StudioColors.muted, lineHeight = 18.sp,
                                                modifier = Modifier.padding(top = 3.dp),
                                            )
                                        }
                                        // Right column: the coloured state label above the session
                                        // cost, which gets the approximate sign when it is
                                        // estimated.
                                        Column(horizontalAlignment = Alignment.End) {
                                            Text(stateText(s.state), fontSize = 11.sp, color = stateColor(s.state))
                                            Text(
                                                costText(s.cost, s.estimated), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                                color = StudioColors.ink, modifier = Modifier.padding(top = 3.dp),
                                            )
                                        }
                                    }
                                }
                                // Uses the same default of 5 as the loop above, so the row appears
                                // only when sessions are actually hidden. The "还有" count is the
                                // rest after the current limit.
                                if (sessions.size > (sessionsLimit[gi] ?: 5)) {
                                    Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                                    Box(
                                        Modifier.fillMaxWidth()
                                            .clickable { onShowMore(gi, sessionsLimitState) }
                                            .padding(vertical = 11.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "查看更多（还有 ${sessions.size - (sessionsLimit[gi] ?: 5)} 条）",
                                            fontSize = 12.sp, color = StudioColors.muted,
                                        )
                                    }
                                }
                            }
                            // 按日分页
                            if (groups.size > daysLimit) {
                                // daysLimit grows by 10 without a cap; the condition above hides
                                // this row once every group fits. With 23 days it goes 5, 15, 25,
                                // and the row reads "还有 18 日" at first.
                                Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                                Box(
                                    Modifier.fillMaxWidth()
                                        .clickable { daysLimit = daysLimit + 10 }
                                        .padding(vertical = 11.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "查看更多（还有 ${groups.size - daysLimit} 日）",
                                        fontSize = 12.sp, color = StudioColors.muted,
                                    )
                                }
                            }
                        }
                    }
                    // The footnote is always shown under the usage section when data is loaded,
                    // and explains the approximate sign used by costText.
                    Text(
                        "数据来源：staffd 会话账（缓存命中按厂商返回实数）。带 ≈ 的是老会话按默认模型价的估算（那时还没记分项账）。",
                        fontSize = 12.sp, color = StudioColors.muted, lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                else -> Text(
                    "读取会话明细中…", fontSize = 12.sp, color = StudioColors.muted,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }
    }
}
