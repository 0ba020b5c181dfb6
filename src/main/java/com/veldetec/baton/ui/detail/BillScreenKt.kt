package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.cloud.TaskReceipt
import com.veldetec.baton.core.staffd.UsageView
import com.veldetec.baton.ui.theme.StudioColors
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun money(d: Double): String {
    // Below 100 it keeps up to four decimals and strips trailing zeros: 0.1200 becomes 0.12, and
    // 2.0000 becomes 2.
    return if (d >= 100) String.format("%.0f", d) // 大额取整
    else String.format("%.4f", d).trimEnd('0').trimEnd('.')
}

private fun kindText(s: String): String = when (s) {
    "memory.distill" -> "巩固记忆"
    "node.task" -> "跑任务"
    "email.send" -> "发邮件"
    else -> s
}

private fun costText(d: Double?, z: Boolean): String {
    if (d == null) return "—"
    val head = if (z) "≈" else ""
    return head + "¥" + money(d)
}

// token 数满一万时以「万」为单位显示（1.2 万）；不足一万直接显示（180）
private fun wan(l: Long): String = if (l >= 10000) "%.1f 万".format(l / 10000.0) else "$l"

private fun stateText(s: String): String = when (s) {
    "done" -> "完成"; "executing" -> "执行中"; "planning" -> "规划中"
    "stopped" -> "已停止"; "failed" -> "失败"; "created" -> "排队中"
    else -> s
}

private fun stateColor(s: String): Color = when (s) {
    "done" -> StudioColors.good
    "executing" -> Color(0xFF1D4ED8) // 蓝：执行中
    "stopped", "failed" -> StudioColors.bad
    else -> StudioColors.muted        // 其余（排队、规划中等）
}

private fun kindChip(s: String): String = when (s) {
    "chat" -> "聊天"
    "agent" -> "任务"
    else -> s
}

// 秒级时间戳 → 东八区日期 yyyy-MM-dd
private fun dayKey(l: Long): String {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
    // Seconds to milliseconds. Long arithmetic, so no Int overflow.
    calendar.timeInMillis = l * 1000
    return "%04d-%02d-%02d".format(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )
}

private fun onSyncClick(
    scope: CoroutineScope, syncing: MutableState<Boolean>,
    staffdClient: StaffdClient,
    receipts: MutableState<List<TaskReceipt>>,
    usage: MutableState<UsageView?>,
    message: MutableState<String?>,
) {
    // Ignores taps while a sync is running. The finally block clears the flag even when the fetch
    // fails.
    if (syncing.value) return
    syncing.value = true
    scope.launch {
        try {
            usage.value = staffdClient.fetchUsage()
        } catch (e: Throwable) {
            // Cancellation is rethrown so that cancelling the scope stops the coroutine instead of
            // being shown as an offline message.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // 失败时只给出提示，不中断界面
            message.value = "离线：${e::class.simpleName ?: "error"} — 待联通同步"
        } finally {
            syncing.value = false
        }
    }
}

// 每点一次，该分组多显示 10 条（默认显示 5 条）
private fun onShowMore(index: Int, shown: MutableState<Map<Int, Int>>) {
    val map = shown.value
    // A group's first tap shows 15 rows (default 5 plus 10). The map is replaced, not mutated, so
    // the state sees a new value.
    val count = (shown.value[index] ?: 5) + 10
    shown.value = map + (index to count)
}
