/*
 * Full-screen Compose screen that loads the user's memories from the cloud service. Pending items
 * can be confirmed or rejected, active items are grouped by kind in collapsible groups and can be
 * deleted, and everything can be exported as markdown. Every data change goes through refresh,
 * which reloads the whole list; on first show it seeds the list once if it comes back empty. Row
 * actions go through act, which holds a one-item lock, runs the cloud call and then refreshes.
 * Export fetches markdown first, then opens the system save dialog whose callback writes it, and
 * every step reports failures into one shared error message.
 */
package com.veldetec.baton.ui.detail

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.YUAN_KIND_ORDER
import com.veldetec.baton.core.cloud.YuanMemory
import com.veldetec.baton.core.cloud.yuanKindLabel
import com.veldetec.baton.core.cloud.yuanSourceLabel
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.ActionBtn
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.BleedRow
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 我的记忆：全屏管理，分组展示、确认/拒绝待确认、删除、导出。
 * 导出：先从云端取 markdown，再走 CreateDocument 由系统保存。
 */
@Composable
fun MemoryScreen(onClose: () -> Unit) {
    val cloud = StudioApp.container.cloud
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var loading by remember { mutableStateOf(false) }
    // Id of the row whose action is running; 0L means idle, and act compares against it to allow
    // only one action at a time.
    var actingId by remember { mutableLongStateOf(0L) }
    // The MutableState object is kept as well as the delegated var so it can be passed to
    // exportMemory, which reports write errors from the IO coroutine.
    val errState = remember { mutableStateOf("") }
    var errMsg by errState
    var rows by remember { mutableStateOf<List<YuanMemory>>(emptyList()) }
    var collapsedKinds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // While false, every group follows defaultCollapsed; after the first toggle, only membership
    // in collapsedKinds decides.
    var collapseTouched by remember { mutableStateOf(false) }
    // Holds the fetched markdown between the export tap and the save dialog's result callback.
    var exportMd by remember { mutableStateOf<String?>(null) }

    BackHandler { onClose() }

    /** 拉列表；seed 时若列表为空先播种再拉一次 */
    suspend fun refresh(seed: Boolean = false) {
        // Clearing the error here means a successful reload also removes the message left by an
        // earlier failed action.
        loading = true; errMsg = ""
        try {
            val list = cloud.listYuanMemories()
            if (seed && list.isEmpty()) {
                val res = cloud.seedYuanMemories()
                // The list is fetched again only when seeding reports it added rows; otherwise the
                // empty list already in hand is used and no second request is made.
                rows = if (res.seeded && res.count > 0) cloud.listYuanMemories() else list
            } else rows = list
        } catch (e: Exception) {
            errMsg = e.message ?: "拉取失败"
        } finally {
            loading = false
        }
    }

    // The Unit key runs this once when the screen enters composition. This is the only seeding
    // call, so refreshes after actions never re-seed, even if the user deletes everything.
    LaunchedEffect(Unit) { refresh(seed = true) }

    // Derived again on each recomposition from rows; a status other than these two appears in
    // neither list but still keeps rows non-empty.
    val pending = rows.filter { it.status == "pending" }
    val active = rows.filter { it.status == "active" }
    // Keeps the order of YUAN_KIND_ORDER and drops kinds with no active items; an active item
    // whose kind is not in that order appears in no group.
    val grouped = YUAN_KIND_ORDER
        .map { k -> k to active.filter { it.kind == k } }
        .filter { it.second.isNotEmpty() }
    // For example, 13 active items start with all groups collapsed, while 12 start with all groups
    // open.
    val defaultCollapsed = active.size > 12

    // 导出：系统选好位置后把 markdown 写入 Uri
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown"),
    ) { uri: Uri? ->
        val md = exportMd; exportMd = null
        if (uri != null && md != null) {
            // The write to the chosen Uri is blocking I/O, hence the IO dispatcher.
            scope.launch(Dispatchers.IO) { exportMemory(context, uri, md, errState) }
        }
    }

    /** 单条操作的转圈锁：同一时刻只锁一条，防连点 */
    fun act(id: Long, fn: suspend () -> Unit) {
        // A tap while any row is busy is silently dropped, not queued; the buttons disable only
        // for their own id, so this guard is what blocks actions on other rows.
        if (actingId != 0L) return
        actingId = id
        scope.launch {
            try {
                // refresh runs only after fn succeeds; refresh catches its own errors, so a failed
                // reload never reaches the catch below.
                fn(); refresh()
            } catch (e: Exception) {
                errMsg = e.message ?: "操作失败，稍后再试"
            } finally {
                // Releases the lock on success, on failure and on cancellation of the screen's
                // scope.
                actingId = 0L
            }
        }
    }

    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        // 顶部：返回 + 标题 + 右侧「导出」
        Box(
            Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            IconButton(Lc.chevronLeft, Modifier.align(Alignment.CenterStart), iconSize = 22.dp, contentDescription = "返回", tint = StudioColors.ink, onClick = onClose)
            Text("我的记忆", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink, modifier = Modifier.align(Alignment.Center))
            HeaderAction("导出", Modifier.align(Alignment.CenterEnd)) {
                scope.launch {
                    try {
                        // The markdown is fetched before the dialog opens, so a failed fetch shows
                        // an error and no dialog appears.
                        exportMd = cloud.exportYuanMemories()
                        exportLauncher.launch("我的记忆.md")
                    } catch (e: Exception) {
                        errMsg = e.message ?: "导出失败，稍后再试"
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))

        // weight(1f) gives this area all the height left below the header; the inner column is
        // capped at 640dp and centered.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 640.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 20.dp),
            ) {
                BleedBlock(top = 16.dp, bottom = 16.dp) {
                    Text("小元记住你的偏好和交代过的事，干活自动带上。新记的你把关：对的点「确认」，不对的「不要了」。",
                        fontSize = 13.sp, color = StudioColors.muted, lineHeight = 21.sp)
                    if (errMsg.isNotEmpty()) {
                        Text(errMsg, fontSize = 13.sp, color = StudioColors.warn, lineHeight = 22.sp,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    if (active.isNotEmpty()) Text("现在记着 ${active.size} 条。", fontSize = 12.sp,
                        color = StudioColors.muted.copy(alpha = 0.8f), modifier = Modifier.padding(top = 8.dp))
                }
                SectionGap()

                // The loading hint shows only when there is nothing to show yet; during later
                // refreshes the current rows stay on screen.
                if (loading && rows.isEmpty()) HintText("正在翻我的记忆…", Modifier.padding(start = StudioLayout.gutter))
                else {
                    if (pending.isNotEmpty()) {
                        BleedSection {
                            BleedRow(vertical = 12.dp) {
                                Text("待确认（${pending.size}）", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink)
                            }
                            pending.forEach { m ->
                                InsetDivider()
                                MemRow(m, yuanSourceLabel(m.source)) {
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                        ActionBtn("确认", Modifier.weight(1f), enabled = actingId != m.id) {
                                            act(m.id) {
                                                try {
                                                    cloud.confirmYuanMemory(m.id)
                                                } catch (e: Exception) {
                                                    // A failure whose message contains this phrase is
                                                    // treated as done, so act still refreshes and the
                                                    // stale row leaves the pending list; any other error
                                                    // is rethrown to act's handler.
                                                    if (e.message?.contains("只有待确认") != true) throw e
                                                }
                                            }
                                        }
                                        // Same handling as confirm: the same message phrase is
                                        // swallowed and anything else goes to act.
                                        ActionBtn("不要了", Modifier.weight(1f), false, enabled = actingId != m.id) {
                                            act(m.id) {
                                                try {
                                                    cloud.rejectYuanMemory(m.id)
                                                } catch (e: Exception) {
                                                    if (e.message?.contains("只有待确认") != true) throw e
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        SectionGap()
                    }

                    BleedSection {
                        grouped.forEachIndexed { gi, (kind, items) ->
                            val isCollapsed = if (collapseTouched) collapsedKinds.contains(kind) else defaultCollapsed
                            if (gi > 0) InsetDivider()
                            GroupRow("${yuanKindLabel(kind)}（${items.size}）", isCollapsed) {
                                // Toggling adds or removes this kind only. The first tap also
                                // fills the set from the default state and flips collapseTouched,
                                // which switches every group to the set-based rule.
                                val base = if (collapseTouched) collapsedKinds
                                    else if (defaultCollapsed) grouped.map { it.first }.toSet() else emptySet()
                                // Example: kinds A, B and C start collapsed by default; tapping B
                                // gives base {A, B, C} and, since B is collapsed, the new set {A,
                                // C}, so only B opens.
                                collapsedKinds = if (isCollapsed) base - kind else base + kind
                                collapseTouched = true
                            }
                            if (!isCollapsed) {
                                items.forEach { m ->
                                    InsetDivider()
                                    MemRow(m, "${yuanSourceLabel(m.source)} · ${itemTime(m.updated_at)}") {
                                        ActionBtn("删除", Modifier.fillMaxWidth(), false, enabled = actingId != m.id) {
                                            scope.launch {
                                                // The dialog suspends, so it runs in its own
                                                // coroutine; act is called only after the user
                                                // agrees, so no row is locked while the dialog is
                                                // open.
                                                if (Confirm.appConfirm("删掉这条记忆？", "「${m.title}」删了就没了，小元不会再用它。", "删掉", danger = true)) {
                                                    act(m.id) { deleteMemory(cloud, m) }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    SectionGap()
                    // This branch is reached only when loading is false, so the empty message
                    // appears once a load finishes with no rows, including after a failed load.
                    if (rows.isEmpty()) BleedBlock {
                        Column(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.emptyPad, vertical = StudioLayout.emptyPad - 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("小元还没记住任何事", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = StudioColors.ink)
                            Text("跟它多聊几轮，它会慢慢记住你的偏好和交代过的事。", fontSize = 13.sp, color = StudioColors.muted, lineHeight = (13 * 1.7).sp)
                        }
                    }
                }
            }
        }
    }
}

/** 单条记录行：标题 + 正文/元信息，下方放动作按钮 */
@Composable
private fun MemRow(m: YuanMemory, meta: String = "", actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(m.title, fontSize = 15.sp, color = StudioColors.ink, lineHeight = 22.sp)
            // Body and meta lines are left out when empty, so a row can shrink to its title plus
            // actions.
            if (m.body.isNotEmpty()) Text(m.body, fontSize = 13.sp, color = StudioColors.muted, lineHeight = 20.sp)
            if (meta.isNotEmpty()) Text(meta, fontSize = 12.sp, color = StudioColors.muted.copy(alpha = 0.8f))
        }
        // The caller supplies the buttons: confirm/reject for pending rows, delete for active
        // ones.
        actions()
    }
}

/** 可点分组头：标签 + chevron 指示折叠 */
@Composable
private fun GroupRow(label: String, collapsed: Boolean, onClick: () -> Unit) {
    BleedRow(vertical = 13.dp, onClick = onClick) {
        Text(label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink, modifier = Modifier.weight(1f))
        // The arrow points right when collapsed and down when open; it has no content description
        // because the label text carries the meaning.
        Icon(if (collapsed) Lc.chevronRight else Lc.chevronDown, null, Modifier.size(14.dp), tint = StudioColors.muted)
    }
}
