/*
 * Builds the home screen from lists held in HomeCache, so coming back to it shows the last values
 * while a refresh runs. TasksScreen owns the page state and passes the same MutableState holders
 * to ProjectRow and refreshAll, which overwrite them in place; composition reads those holders, so
 * each write redraws the page. A refresh runs once on entering composition and again on each
 * resume callback. refreshAll starts disk usage and computers in parallel, then loads templates
 * and projects in order, then the expanded project's tasks. Read marks are a TaskSeen value of
 * per-id times in seconds, compared with server times to draw red dots, and each mark set here is
 * saved right away.
 */
package com.veldetec.baton.ui.tasks

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.fmt.StatusTone
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.core.tasks.TaskSeen
import com.veldetec.baton.core.tasks.TaskTpl
import com.veldetec.baton.core.staffd.HomeNodeMy
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.FsBrowseRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.CardPanel
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.HairLine
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.StatusDot
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// 首页卡片里的标题 / 正文字样。
internal val TTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
internal val TBody = TextStyle(fontSize = 13.sp, lineHeight = 20.sp)

// 项目一次显示几个，「再显示」每次加这么多。
private const val PROJECT_PAGE = 5

/** 首页：项目（展开看任务）、到点干活入口、任务模板、我的电脑、云盘。列表存在 HomeCache，切回来先显示旧的再刷新。 */
@Composable
fun TasksScreen() {
    val c = StudioApp.container
    val scope = rememberCoroutineScope()
    // 换了账号：丢掉上个账号的缓存
    val uid = c.cloud.currentUserId()
    // remember keyed on uid runs this block once per distinct user id while the screen is
    // composed, and clears the shared cache only when the cached owner differs, so the same user
    // returning keeps their lists.
    remember(uid) { if (HomeCache.uid != uid) { HomeCache.clear(); HomeCache.uid = uid } }
    // These holders live in HomeCache rather than in remember, so their values outlive this
    // composable.
    val projects = HomeCache.projects
    val sessions = HomeCache.sessions
    val fsMy = HomeCache.fsMy
    // Starts at one page, e.g. 5, and only grows: the link below and refreshAll both raise it.
    val projectShow = remember { mutableStateOf(PROJECT_PAGE) }
    // Holds the id of the single expanded project, or null when none is; expanding another project
    // collapses the previous one.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Loaded once when the screen enters composition; fetchSessions reloads it after each task
    // fetch.
    val seen = remember { mutableStateOf(c.taskSeen.load()) }
    val tpls = remember { mutableStateOf(emptyList<TaskTpl>()) }
    val fsRefreshing = remember { mutableStateOf(false) }
    val newOpen = remember { mutableStateOf(false) }
    // Remembered once, so the refresher keeps the holders captured at first composition.
    val refresh = remember {
        TasksScreenOffResume(scope, c, HomeCache.diskUsage, fsMy, projects, HomeCache.loadErr, projectShow, expanded, sessions, seen, tpls)
    }
    // The Unit key makes the first refresh run only once per entry into composition.
    LaunchedEffect(Unit) { refresh() }
    // The resume registration is wrapped in the result that DisposableEffect disposes when the
    // screen leaves composition.
    DisposableEffect(Unit) { OffResumeDisposable(c.resume.onResume { scope.launch { refresh() } }) }

    Box(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = StudioLayout.gutter)) {
            Head("项目", "新建") { newOpen.value = true }
            val list = projects.value
            // A non-empty list shows the first projectShow projects. An empty list shows one
            // placeholder card once loading has finished, and a different one while nothing has
            // loaded and there is no error. An empty list with an error shows only the error bar.
            if (list.isNotEmpty()) {
                CardPanel {
                    list.take(projectShow.value).forEachIndexed { i, p ->
                        if (i > 0) HairLine()
                        ProjectRow(p, c, scope, projects, expanded, sessions, seen)
                    }
                }
            } else if (HomeCache.loaded) {
                HomeCard(ComposableSingletonsTasksScreen.`lambda-2`)
            } else if (HomeCache.loadErr.value.isEmpty()) {
                HomeCard(ComposableSingletonsTasksScreen.`lambda-1`)
            }
            if (HomeCache.loadErr.value.isNotEmpty()) ErrorBar(HomeCache.loadErr.value)
            // With 12 projects and 5 shown the link offers min(5, 7) = 5. After one tap 10 are
            // shown and it offers min(5, 2) = 2. After a second tap 15 ≥ 12, so the link
            // disappears.
            if (list.size > projectShow.value) {
                LinkAction("再显示 ${minOf(PROJECT_PAGE, list.size - projectShow.value)} 个项目", Modifier.padding(top = Hs.gapPara)) {
                    projectShow.value += PROJECT_PAGE
                }
            }

            Box(Modifier.padding(top = Hs.sectionGap)) { HomeCard(ComposableSingletonsTasksScreen.`lambda-4`) }

            Head("任务模板")
            if (tpls.value.isEmpty()) HomeCard(ComposableSingletonsTasksScreen.`lambda-3`)
            else CardPanel {
                tpls.value.forEachIndexed { i, t ->
                    if (i > 0) HairLine()
                    Row(Modifier.fillMaxWidth().padding(horizontal = Hs.cardPadH, vertical = Hs.lineRowPadV), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A template with an empty goal falls back to its name.
                            Text(t.goal.ifEmpty { t.name }, style = TTitle, color = StudioColors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(t.projectName, style = TBody, color = StudioColors.muted, modifier = Modifier.padding(top = Hs.gapTight))
                        }
                        // Failures are caught inside rerunTpl and shown as a dialog.
                        HeaderAction("再跑") { scope.launch { rerunTpl(t, c, projects.value) } }
                        IconButton(Lc.trash, tint = StudioColors.muted, contentDescription = "删除模板") {
                            // runCatching drops any failure from the delete without showing a
                            // message.
                            scope.launch { runCatching { deleteTaskTemplate(t, c, tpls) } }
                        }
                    }
                }
            }

            // Both the label and the guard read fsRefreshing, so a tap while it is true does
            // nothing and cannot start a second load.
            Head("我的电脑", if (fsRefreshing.value) "刷新中…" else "刷新") {
                if (!fsRefreshing.value) scope.launch { runCatching { LoadFsMy(c, fsRefreshing, fsMy)() } }
            }
            val my = fsMy.value
            // null and an empty device list each get their own placeholder card; only a non-empty
            // list draws device rows.
            when {
                my == null -> HomeCard(ComposableSingletonsTasksScreen.`lambda-5`)
                my.devices.isEmpty() -> HomeCard(ComposableSingletonsTasksScreen.`lambda-6`)
                else -> CardPanel {
                    my.devices.forEachIndexed { i, d ->
                        if (i > 0) HairLine()
                        Row(Modifier.fillMaxWidth().padding(horizontal = Hs.cardPadH, vertical = Hs.rowPadV), verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(if (d.online) StatusTone.ok else StatusTone.dim)
                            Text(d.name, style = TTitle, color = StudioColors.ink, modifier = Modifier.weight(1f).padding(start = 8.dp))
                            Text(if (d.online) "在线" else "离线", style = TBody, color = StudioColors.muted)
                            IconButton(Lc.trash, tint = StudioColors.muted, contentDescription = "删除电脑") {
                                scope.launch { runCatching { unbindDevice(d, c, fsRefreshing, fsMy) } }
                            }
                        }
                        // Each share of a device gets its own row under that device; mode "rw"
                        // reads as read-write and any other mode as read-only. A tap opens the
                        // browser on that share with the device name.
                        d.shares.forEach { sh ->
                            FolderRow(sh.name, if (sh.mode == "rw") "可读写" else "只读") { Shell.fsBrowser.value = FsBrowseRef(sh, d.name) }
                        }
                    }
                }
            }

            Head("云盘")
            val usage = HomeCache.diskUsage.value
            val ctx = LocalContext.current
            CardPanel {
                // The pair is (used, quota) in bytes, formatted by the platform's short file-size
                // formatter; null shows a loading hint.
                FolderRow("云盘", usage?.let { (used, quota) ->
                    "已用 ${Formatter.formatShortFileSize(ctx, used)} / ${Formatter.formatShortFileSize(ctx, quota)}"
                } ?: "正在读取用量…") { Shell.fsBrowser.value = FsBrowseRef(FsShare("云盘", "rw"), "", cloudDisk = true) }
            }
            Box(Modifier.fillMaxWidth().height(24.dp))
        }
        // Placed after the scrolling column inside the Box, so the sheet draws on top of the page.
        if (newOpen.value) {
            // A new project is created with source "cloud", its name passed twice and empty
            // strings for the other two arguments. On success it is put at the front of the list
            // without a refetch.
            NewCloudProjectSheet(
                onSubmit = { name -> c.stafd.createProject(name, "cloud", "", "", name) },
                onCreated = { p -> projects.value = listOf(p) + projects.value; newOpen.value = false },
                onClose = { newOpen.value = false },
            )
        }
    }
}

/** 一个项目：点开看它的任务（红点 = 有没看过的动静），+ 开新任务，垃圾桶删项目。 */
@Composable
private fun ProjectRow(
    p: ProjectDto,
    c: AppContainer,
    scope: CoroutineScope,
    projects: MutableState<List<ProjectDto>>,
    expanded: MutableState<String?>,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    seen: MutableState<TaskSeen>,
) {
    Row(
        Modifier.fillMaxWidth().clickable {
            // Tapping the open project closes it; tapping any other project opens it and closes
            // the previous one.
            expanded.value = if (expanded.value == p.id) null else p.id
            // The check runs after the toggle, so tasks are fetched only when the row has just
            // opened, not when it closes.
            if (expanded.value == p.id) scope.launch { refreshProjectSessions(p.id, c, sessions, seen) }
        }.padding(start = Hs.cardPadH, end = 4.dp, top = Hs.rowPadV, bottom = Hs.rowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, style = TTitle, color = StudioColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // A project with no saved mark compares against 0, so any positive activity time
                // shows the dot.
                if (p.last_activity_at > (seen.value.projects[p.id] ?: 0L)) Dot()
            }
            // Non-cloud projects join the non-empty parts of device and share: device "pc" with an
            // empty share gives just "pc".
            val where = if (p.source == "cloud") "云端" else listOf(p.device, p.share).filter { it.isNotEmpty() }.joinToString(" · ")
            Text("$where · ${p.session_count} 个任务", style = TBody, color = StudioColors.muted, modifier = Modifier.padding(top = Hs.gapTight))
        }
        IconButton(Lc.plus, contentDescription = "新任务") {
            // An empty session id opens a new task in this project rather than an existing one.
            Shell.agentSession.value = AgentSessionRef("", p.id, p.name, p.path, p.source)
        }
        IconButton(Lc.trash, tint = StudioColors.muted, contentDescription = "删除项目") {
            scope.launch { deleteProject(p, c, projects, expanded) }
        }
    }
    // A collapsed project draws only its header row.
    if (expanded.value != p.id) return
    val list = sessions.value[p.id]
    // null means the tasks have not arrived yet, while an empty list means the project truly has
    // none, so the hint differs.
    if (list.isNullOrEmpty()) {
        Text(if (list == null) "正在读取任务…" else "还没有任务，点 + 交代一件", style = TBody, color = StudioColors.muted,
            modifier = Modifier.padding(start = Hs.cardPadH, bottom = Hs.rowPadV))
    }
    list.orEmpty().forEach { s ->
        Row(
            Modifier.fillMaxWidth().clickable {
                // 打开即已读
                seen.value = seen.value.copy(sessions = seen.value.sessions + (s.id to System.currentTimeMillis() / 1000))
                // The mark is saved immediately after the state write, so the dot stays gone when
                // marks are reloaded. Seconds match the scale of updated_at.
                c.taskSeen.save(seen.value)
                Shell.agentSession.value = AgentSessionRef(s.id, p.id, p.name, p.path, p.source)
            }.padding(start = Hs.cardPadH + 12.dp, end = 4.dp, top = Hs.subRowPadV, bottom = Hs.subRowPadV),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(s.title.ifEmpty { "未命名任务" }, style = TBody, color = StudioColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false))
            // Same rule as the project dot: a task never opened compares against 0.
            if (s.updated_at > (seen.value.sessions[s.id] ?: 0L)) Dot()
            // The title uses fill = false and takes only its own width, so this weighted spacer
            // pushes the chip and delete button to the right edge.
            Box(Modifier.weight(1f))
            StateChip(s.state)
            IconButton(Lc.trash, size = 28.dp, iconSize = 16.dp, tint = StudioColors.muted, contentDescription = "删除任务") {
                // Both the task map and the project list are passed along to the delete.
                scope.launch { deleteChatSession(s, c, p, sessions, projects) }
            }
        }
    }
}

/** 打开文件夹的一行：名字 + 说明 + ›。 */
@Composable
private fun FolderRow(name: String, hint: String, onClick: () -> Unit) {
    // The whole row is the click target, not just the chevron.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = Hs.cardPadH, vertical = Hs.subRowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lc.list, null, Modifier.size(16.dp), tint = StudioColors.muted)
        Text(name, style = TBody, color = StudioColors.ink, modifier = Modifier.weight(1f).padding(start = 8.dp))
        Text(hint, style = TBody, color = StudioColors.muted)
        Icon(Lc.chevronRight, null, Modifier.padding(start = 6.dp).size(16.dp), tint = StudioColors.muted)
    }
}

/**
 * Section heading with an optional text action on the right; with no action only the title is
 * drawn.
 */
@Composable
private fun Head(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(top = Hs.sectionGap, bottom = Hs.headPadBottom).height(Hs.headH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = TTitle, color = StudioColors.ink, modifier = Modifier.weight(1f))
        if (action != null) HeaderAction(action, onClick = onAction)
    }
}

/**
 * Wraps placeholder content in a card with the standard card padding.
 */
@Composable
private fun HomeCard(content: @Composable ColumnScope.() -> Unit) {
    CardPanel { Column(Modifier.padding(horizontal = Hs.cardPadH, vertical = Hs.cardPadV), content = content) }
}

/** 红点：有没看过的动静。 */
@Composable
private fun Dot() {
    // The semantics label lets screen readers announce the dot, which has no text of its own.
    Box(Modifier.padding(start = 6.dp).size(7.dp).clip(CircleShape).background(StudioColors.redUp).semantics { contentDescription = "新动静" })
}

/** 全部重拉：云盘用量、我的电脑并行；模板、项目，再拉展开中项目的任务。 */
internal suspend fun refreshAll(
    scope: CoroutineScope,
    c: AppContainer,
    diskUsage: MutableState<Pair<Long, Long>?>,
    fsMy: MutableState<HomeNodeMy?>,
    projects: MutableState<List<ProjectDto>>,
    loadErr: MutableState<String>,
    projectShow: MutableState<Int>,
    expanded: MutableState<String?>,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    seen: MutableState<TaskSeen>,
    tpls: MutableState<List<TaskTpl>>,
) {
    // These two run as separate coroutines and are not awaited, so refreshAll can return before
    // disk usage or computers arrive.
    scope.launch { RefreshDiskUsage(c, diskUsage)() }
    scope.launch { RefreshFsMy(c, fsMy)() }
    // Templates load before projects, and projects before the expanded project's tasks.
    reloadTpls(c, tpls)
    RefreshProjects(c, projects, loadErr)()
    // indexOfFirst gives -1 both when nothing is expanded and when the expanded project is gone
    // from the new list, so either case clears the expansion and stops.
    val i = projects.value.indexOfFirst { it.id == expanded.value }
    if (i < 0) { expanded.value = null; return }
    // 按新近重排后，展开中的项目可能落到折叠线下：放宽条数让它留在眼前
    if (i >= projectShow.value) projectShow.value = i + 1
    loadSessions(projects.value[i], c, sessions, seen)
}

/** 拉一个项目的任务，并按最新的 user state 重读已读标记。 */
internal suspend fun fetchSessions(
    c: AppContainer,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    seen: MutableState<TaskSeen>,
    pid: String,
) {
    // Read marks are reloaded after the fetch, so marks saved elsewhere in the meantime decide the
    // dots.
    loadProjectSessions(pid, c, sessions)
    seen.value = c.taskSeen.load()
}

/** 项目标为看过（服务端时间按秒），红点消掉并存进 user state。 */
internal fun markProjSeen(c: AppContainer, seen: MutableState<TaskSeen>, pid: String) {
    // The millisecond clock is divided by 1000 to match server times in seconds.
    seen.value = seen.value.copy(projects = seen.value.projects + (pid to System.currentTimeMillis() / 1000))
    c.taskSeen.save(seen.value)
}

internal fun reloadTpls(c: AppContainer, tpls: MutableState<List<TaskTpl>>) {
    // Templates are listed for the current user id, so another account's templates are not shown.
    tpls.value = c.taskTpl.list(c.cloud.currentUserId())
}

/** 模板再跑一次：按模板的目标和验收标准直接开任务，记下命中的模板，再打开它。 */
private suspend fun rerunTpl(t: TaskTpl, c: AppContainer, projects: List<ProjectDto>) {
    // Blank lines are dropped and the rest trimmed: "a\n\n b " gives ["a", "b"].
    val crit = t.criteria.lines().filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) }
    runCatching {
        // When no criteria remain, null is sent in place of a criteria object.
        c.stafd.createAgentSession(t.projectId, t.goal, null, null,
            if (crit.isNotEmpty()) buildJsonObject { put("criteria", JsonArray(crit)) } else null)
    }.onSuccess { sid ->
        c.taskAcc.save(sid, TaskAcc(t.criteria, System.currentTimeMillis(), tplId = t.id, tplUid = c.cloud.currentUserId()))
        // When the project is missing from the loaded list, the session opens with an empty path
        // and source "cloud".
        val p = projects.find { it.id == t.projectId }
        Shell.agentSession.value = AgentSessionRef(sid, t.projectId, t.projectName, p?.path.orEmpty(), p?.source ?: "cloud")
    }.onFailure { Confirm.appConfirm("跑不了", it.message.orEmpty(), "知道了") }
}

/** 新建云端项目：填名字提交，建好交给 onCreated。 */
@Composable
internal fun NewCloudProjectSheet(
    onSubmit: suspend (String) -> ProjectDto,
    onCreated: (ProjectDto) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // System back closes the sheet instead of leaving the screen.
    BackHandler { onClose() }
    // The dimmed backdrop closes the sheet on tap; passing null as the indication draws no ripple.
    Box(
        Modifier.fillMaxSize().background(Color(0x730E1626))
            .clickable(remember { MutableInteractionSource() }, null) { onClose() },
    ) {
        // The empty click handler on the sheet consumes taps, so a tap inside it does not reach
        // the backdrop and close it; imePadding keeps it above the keyboard.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(StudioColors.card)
                .clickable(remember { MutableInteractionSource() }, null) { }
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .imePadding(),
        ) {
            Text("新建云端项目", style = TTitle, color = StudioColors.ink)
            Text("项目放在云盘里，交代的事小元在云端办。", style = TBody, color = StudioColors.muted,
                modifier = Modifier.padding(top = Hs.gapBlock, bottom = Hs.gapPara))
            StudioTextField(name.value, { name.value = it }, placeholder = "项目名")
            err.value?.let { ErrorBar(it) }
            PrimaryButton(if (busy.value) "创建中…" else "创建", Modifier.padding(top = Hs.gapPara), enabled = !busy.value) {
                // busy is set before launching, which disables the button and blocks a second
                // submit while one is running.
                busy.value = true
                // Any earlier error is cleared before a new attempt.
                err.value = null
                scope.launch { newCloudProjectSheetSubmit(onSubmit, onCreated, name, err, busy) }
            }
        }
    }
}
