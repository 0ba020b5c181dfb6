/*
 * Shows one cloud monitor task: a fixed header, an info card with the task's settings, live status
 * and pause/resume and stop buttons, and below it the task's hit history, fetched once when the
 * screen opens. The screen state lives in remembered holders: the status starts from task.status,
 * the event list is null until loaded, one string holds errors and another names the action in
 * flight. The buttons pass these holders to toggleMonitorStatus and stopMonitorTask, which update
 * them from a coroutine, so the card and buttons redraw without reloading the task.
 */
package com.veldetec.baton.ui.detail

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudMonitor
import com.veldetec.baton.core.cloud.CloudMonitorEvent
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.ActionBtn
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.launch

/**
 * 监控任务详情：暂停/恢复、停掉，与命中历史。
 */
@Composable
fun MonitorDetailScreen(taskId: String, task: CloudMonitor, onClose: () -> Unit) {
    val cloud = StudioApp.container.cloud
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // System back runs onClose instead of the default back behaviour, so it leaves the screen the
    // same way the header chevron does.
    BackHandler { onClose() }

    // Status, error and pending are kept as MutableState objects, not only as delegated vars, so
    // the objects can be handed to the suspend helpers, which write results back into them.
    val statusState = remember { mutableStateOf(task.status) }
    val status by statusState
    // Null means still loading and an empty list means loaded with no hits. If the fetch throws,
    // this stays null, so the loading text remains while the error line shows the failure.
    var events by remember { mutableStateOf<List<CloudMonitorEvent>?>(null) }
    val errState = remember { mutableStateOf("") }
    var err by errState
    val pendingState = remember { mutableStateOf("") }
    var pending by pendingState

    // 拉命中历史（打开即拉一次）
    LaunchedEffect(taskId) {
        // Runs once per taskId. A thrown exception becomes the error text, with a fixed fallback
        // when the exception has no message.
        try { events = cloud.listMonitorEvents(taskId) } catch (e: Exception) { err = e.message ?: "命中历史没拉下来" }
    }
    // Exchange codes missing from this map are shown raw, e.g. "xyz" stays "xyz".
    val exchName = mapOf("shfe" to "上期所", "dce" to "大商所", "czce" to "郑商所", "cffex" to "中金所", "gfex" to "广期所", "ine" to "上能源")
    fun exch(e: String) = exchName[e] ?: e
    val chName = mapOf("email" to "邮箱", "serverchan" to "微信")
    fun chan(c: String) = chName[c] ?: c
    // Any kind not listed, including an empty string, falls back to the generic hit label.
    fun kindLabel(k: String) = when (k) {
        "new_variety" -> "新品种上市"; "rule_change" -> "规则修改"
        "source_failed" -> "源失效"; "source_ok" -> "源恢复"; "registry_new" -> "新交易所"
        else -> "监控命中"
    }

    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Box(
            Modifier.fillMaxWidth().background(StudioColors.card).padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            IconButton(
                icon = Lc.chevronLeft, modifier = Modifier.align(Alignment.CenterStart),
                contentDescription = "返回", size = 22.dp, tint = StudioColors.ink, onClick = onClose,
            )
            Text("监控任务", modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink)
        }

        // Only this column scrolls; the header Box above stays fixed at the top.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
            // 信息卡
            Column(
                Modifier.fillMaxWidth().padding(top = 12.dp)
                    .clip(RoundedCornerShape(12.dp)).background(StudioColors.card)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            ) {
                Text(task.name, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, color = StudioColors.ink)
                // Each kind is mapped through kindLabel, e.g. ["rule_change", "new_variety"]
                // becomes "规则修改 · 新品种上市". An empty kinds_list shows the default label instead of
                // an empty value.
                DetailLine("盯什么", task.kinds_list.map(::kindLabel).ifEmpty { listOf("新品种与规则") }.joinToString(" · "))
                DetailLine("范围", task.scope_list.joinToString(" ") { exch(it) })
                DetailLine("频率", "每 ${task.notice_mins} 分钟一拍 · 命中 ${task.hit_count} 次")
                // With no channels, the joined string is empty and is replaced by the
                // not-configured placeholder.
                DetailLine("通知", task.channels_list.joinToString(" · ") { chan(it) }.ifEmpty { "（未配）" })
                // Only the exact value "local" counts as running on the user's computer; any other
                // runner value is shown as cloud.
                DetailLine("运行位置", if (task.runner == "local") "你的电脑（关机时暂停并提醒）" else "云端")

                // 状态
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("状态", Modifier.width(34.dp), color = StudioColors.muted, fontSize = 12.sp)
                    // The dot is the good colour only when active; paused and closed share the
                    // neutral line colour.
                    Box(Modifier.size(7.dp).clip(RoundedCornerShape(99.dp))
                        .background(if (status == "active") StudioColors.good else StudioColors.line))
                    Spacer(Modifier.width(5.dp))
                    // Any status other than active or paused, not just "closed", shows the stopped
                    // label.
                    Text(
                        when (status) { "active" -> "运行中"; "paused" -> "已暂停"; else -> "已停掉" },
                        fontSize = 13.sp, color = StudioColors.ink,
                    )
                }

                // 操作
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                ) {
                    // Once the task is closed, pause/resume is hidden and only the stop button
                    // remains.
                    if (status != "closed") {
                        // While any action is pending, both buttons are disabled. This one reads
                        // "processing" only when the pending action is "toggle".
                        ActionBtn(
                            if (pending == "toggle") "处理中…" else if (status == "active") "暂停" else "恢复",
                            Modifier.weight(1f), enabled = pending.isEmpty(),
                        ) {
                            // Checking pending again inside the click blocks a second tap that
                            // lands before recomposition has disabled the button.
                            if (pending.isEmpty()) {
                                // Pending is set before the coroutine starts, so both buttons
                                // disable at once; the helper receives pendingState and is the one
                                // that clears it.
                                pending = "toggle"
                                scope.launch { toggleMonitorStatus(cloud, taskId, statusState, errState, pendingState) }
                            }
                        }
                    }
                    ActionBtn(
                        if (pending == "stop") "处理中…" else "停掉", Modifier.weight(1f), false,
                        enabled = pending.isEmpty(), danger = true,
                    ) {
                        // Unlike the toggle, this click does not set pending itself; the pending
                        // state is passed to stopMonitorTask along with onClose.
                        if (pending.isEmpty()) {
                            // Asks first; closes only after a successful stop.
                            scope.launch { stopMonitorTask(task, cloud, taskId, onClose, pendingState, errState) }
                        }
                    }
                }
            }

            if (err.isNotEmpty()) Text(err, color = StudioColors.bad, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))

            Text("命中历史", fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = StudioColors.ink,
                modifier = Modifier.padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 8.dp))

            // Copying the delegated events into a local val lets the when branches smart-cast it
            // to a non-null list.
            val ev = events
            when {
                ev == null -> Text("翻命中历史…", fontSize = 13.sp, color = StudioColors.muted)
                ev.isEmpty() -> Text("还没有命中。盯到动静会第一时间微信/邮箱通知你，这里同步留底。",
                    fontSize = 13.sp, color = StudioColors.muted)
                else -> Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StudioColors.card),
                ) {
                    // Each row after the first gets a 1dp divider above it, so the list has no
                    // divider above the first row or below the last.
                    ev.forEachIndexed { i, e ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(kindLabel(e.kind), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    color = if (e.kind == "source_failed") StudioColors.bad else StudioColors.accent)
                                Spacer(Modifier.width(8.dp))
                                // The server-supplied exchange label wins; when it is empty, the
                                // code is mapped through exch.
                                Text(e.exchange_label.ifEmpty { exch(e.exchange) }, fontSize = 12.sp, color = StudioColors.muted)
                                Spacer(Modifier.weight(1f))
                                Text(fmtEvTime(e.created_at), fontSize = 12.sp, color = StudioColors.muted)
                            }
                            Text(e.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink,
                                modifier = Modifier.padding(top = 4.dp), lineHeight = 21.sp)
                            if (e.body.isNotEmpty()) Text(e.body, fontSize = 12.5.sp, color = StudioColors.ink, lineHeight = 19.sp,
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                                    .clip(RoundedCornerShape(9.dp)).background(StudioColors.bg)
                                    .padding(horizontal = 10.dp, vertical = 8.dp))
                            // 去掉只剩“来源：”的空项
                            val src = listOf(
                                "来源：${e.source_name}",
                                e.published,
                            ).filter { !it.endsWith("：") }.joinToString(" ")
                            // The filter drops the source part when source_name is empty, because
                            // it then ends with the colon. An empty published string is kept but
                            // joins as nothing, so source "A" with published "B" gives "来源：A B",
                            // and both empty gives an empty string, so no line is drawn.
                            if (src.isNotEmpty()) Text(src, fontSize = 12.sp, color = StudioColors.muted,
                                modifier = Modifier.padding(top = 6.dp))
                            if (e.url.isNotEmpty()) Text("看原文 ↗", fontSize = 13.sp, color = StudioColors.accent,
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp).clickable {
                                    // runCatching drops any failure from startActivity, such as no
                                    // app able to open the link or a malformed URL, so a tap can
                                    // silently do nothing.
                                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(e.url))) }
                                })
                        }
                    }
                }
            }
            // Bottom spacer keeps the last history row from sitting flush against the end of the
            // scroll area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Parses an ISO-8601 timestamp with offset and formats it in that same offset, with no conversion
 * to the device zone. Hour 9 and minute 5 render as "09:05" after the month and day. Any string
 * that fails to parse is returned unchanged.
 */
private fun fmtEvTime(t: String) = try {
    val c = java.time.OffsetDateTime.parse(t); "${c.monthValue}月${c.dayOfMonth}日 %02d:%02d".format(c.hour, c.minute)
} catch (e: Exception) { t }

/**
 * Draws one labelled row of the info card: the label sits in a fixed 34dp column, and the value
 * wraps beside it, top-aligned.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(34.dp), color = StudioColors.muted, fontSize = 12.sp)
        Text(value, fontSize = 13.sp, color = StudioColors.ink)
    }
}
