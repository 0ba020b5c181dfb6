package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.launch

/**
 * null and unrecognised statuses fall through to grey.
 */
private fun statusColor(s: String?): Color = when (s) {
    "failed" -> Color(0xFFC62828)
    "degraded" -> Color(0xFFEF6C00)
    "done" -> Color(0xFF2E7D32)
    "running" -> Color(0xFF1565C0)
    else -> Color(0xFF616161)
}

/**
 * null means the job has never run. Unknown status strings are shown as they are.
 */
private fun statusText(s: String?): String = when (s) {
    null -> "还没跑过"
    "done" -> "正常"
    "degraded" -> "部分源降级"
    "failed" -> "失败"
    "running" -> "在跑"
    else -> s
}

@Composable
fun JobRunsScreen(onClose: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val container = StudioApp.container
    var jobs by remember { mutableStateOf<List<RoutineJob>>(emptyList()) }
    var pending by remember { mutableStateOf<List<RoutinePendingItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf("") }
    // Holds the id of the job whose manual trigger is in flight. The empty string means no trigger
    // is running. The link is also disabled for jobs that are not enabled.
    var triggeringId by remember { mutableStateOf("") }

    // Both fetches share one try block. If routineJobs throws, pending keeps its previous list.
    // The finally block re-enables the refresh button even when the call fails.
    fun reload() {
        scope.launch {
            // Clearing msg first removes an earlier error or action message before the new fetch
            // begins.
            loading = true; msg = ""
            try {
                jobs = container.cloud.routineJobs()
                pending = container.cloud.routinePending()
            } catch (e: Exception) {
                msg = e.message ?: "拉不动了"
            } finally {
                loading = false
            }
        }
    }

    // The Unit key runs the first load once, when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .statusBarsPadding().padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("例行任务", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            GhostButton(text = if (loading) "刷新中…" else "刷新", onClick = ::reload, enabled = !loading)
            Spacer(Modifier.width(8.dp))
            GhostButton(text = "关闭", onClick = onClose)
        }

        if (msg.isNotEmpty()) Card {
            Column(modifier = Modifier.padding(12.dp)) { Text(msg, color = StudioColors.muted, fontSize = 13.sp) }
        }

        // The empty hint appears only after loading has finished with no error. This keeps a
        // failed fetch from looking like an empty job list.
        if (!loading && jobs.isEmpty() && msg.isEmpty()) {
            Card {
                Text("还没有例行任务。在电脑「例行任务」页建一个（这张表由云端存，做完我们把创建也搬到手机）。",
                    color = StudioColors.muted, fontSize = 13.sp)
            }
        }

        jobs.forEach { j ->
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(j.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Box(Modifier.size(8.dp).background(statusColor(j.lastStatus), CircleShape))
                        Text(statusText(j.lastStatus), color = statusColor(j.lastStatus),
                            fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
                    }
                    Text(buildString {
                        // The schedule part is skipped when times is empty, so the line then
                        // starts with the separator. For example, ["08:00","20:00"] with 3 new and
                        // 1 pending gives "每天 08:00、20:00 · 新增 3 · 待审 1".
                        if (j.times.isNotEmpty()) append("每天 ${j.times.joinToString("、")}")
                        append(" · 新增 ${j.itemsNew} · 待审 ${j.itemsPending}")
                    }, color = StudioColors.muted, fontSize = 13.sp)
                    Text("现在跑一轮", color = if (triggeringId == j.id) StudioColors.muted
                    else MaterialTheme.colorScheme.primary, fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(
                            enabled = triggeringId != j.id && j.enabled
                        ) {
                            triggeringId = j.id
                            scope.launch {
                                // runCatching catches the trigger failure, so triggeringId is
                                // always cleared afterwards and the link for this job becomes
                                // clickable again.
                                runCatching { container.cloud.routineTrigger(j.id) }
                                    .onSuccess { r ->
                                        msg = if (r.status == "busy") "已在跑，稍后看下方状态"
                                        else "已触发，约 2-3 分钟后出结果"
                                    }.onFailure { msg = "触发失败：${it.message ?: ""}" }
                                triggeringId = ""
                            }
                        }.padding(top = 2.dp))
                }
            }
        }

        if (pending.isNotEmpty()) {
            Text("待审项（diff 审阅）", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Inside the buttons, it.id in runCatching is this pending item, while it in onFailure
            // is the Throwable, which shadows the item.
            pending.forEach { it ->
                Card {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(it.title, color = StudioColors.ink, fontSize = 14.sp)
                        // confidence is read as a fraction, and toInt truncates. For example,
                        // 0.876 gives 87%.
                        Text("置信度 ${(it.confidence * 100).toInt()}%",
                            color = StudioColors.muted, fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = {
                                scope.launch {
                                    runCatching { container.cloud.approvePending(it.id) }
                                        .onSuccess { msg = "已通过，稍后写入知识库"; reload() }
                                        .onFailure { msg = "操作失败：${it.message ?: ""}" }
                                }
                            }) { Text("通过") }
                            OutlinedButton(onClick = {
                                scope.launch {
                                    // The empty string is passed as the rejection reason.
                                    runCatching { container.cloud.rejectPending(it.id, "") }
                                        .onSuccess { msg = "已拒绝"; reload() }
                                        .onFailure { msg = "操作失败：${it.message ?: ""}" }
                                }
                            }) { Text("拒绝") }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
