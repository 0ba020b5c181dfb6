/*
 * Builds the full-screen search overlay. The query field writes the shared SearchQuery.q, and the
 * trimmed keyword drives two kinds of lookup: a debounced query against the local index and the
 * cloud stock search, and an in-memory filter over projects, tasks and subscriptions that are
 * loaded once on entry and re-filtered on every recomposition. Each index hit is resolved through
 * opener, which sends a session id to either the chat or a project's task record, and drops ids
 * that neither list knows. Subscription and stock taps go through jump, which ignores further taps
 * while the jumping flag is set.
 */
package com.veldetec.baton.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.StockSuggestion
import com.veldetec.baton.core.fmt.subTypeLabel
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.data.SearchHit
import com.veldetec.baton.data.SessionIdxRow
import com.veldetec.baton.ui.components.BodyText
import com.veldetec.baton.ui.components.CardPanel
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全局搜索层：查询框写 SearchQuery.q；会话与消息查本地索引，项目与任务、订阅在本地过滤，股票查云端。
 * 点一项：对话进聊天，任务进它的记录页，订阅进来源详情，股票进单票详情。
 */
@Composable
internal fun SearchLayer(onClose: () -> Unit) {
    val c = StudioApp.container
    val scope = rememberCoroutineScope()
    var q by SearchQuery.q
    // Trimming means a whitespace-only query counts as empty: it shows the prompt hint and never
    // reaches the stock search.
    val kw = q.trim()
    val sessions = remember { mutableStateOf<List<ChatRepository.SessionMeta>>(emptyList()) }
    val taskProjects = remember { mutableStateOf<List<ProjectDto>>(emptyList()) }
    val projSessions = remember { mutableStateOf<Map<String, List<AgentSessionDto>>>(emptyMap()) }
    val subs = remember { mutableStateOf<List<CloudSubscription>>(emptyList()) }
    val jumping = remember { mutableStateOf(false) }
    // Session rows and message hits are replaced together as one pair, so both lists always come
    // from the same keyword.
    var idx by remember { mutableStateOf(emptyList<SessionIdxRow>() to emptyList<SearchHit>()) }
    var stocks by remember { mutableStateOf<List<StockSuggestion>>(emptyList()) }

    // Keyed on Unit, so this runs once per entry. The first two loads are launched as children and
    // run concurrently, while the subscription load runs in the effect's own coroutine.
    LaunchedEffect(Unit) {
        launch { searchLayerSessions(c, sessions) }
        launch { searchLayerJobs(c, taskProjects, projSessions) }
        loadSearchSubscriptions(c, subs)
    }
    // Used as a key of the search effect below, so when the background backfill flips this flag
    // the current keyword is searched again.
    val filling by c.searchBoost.boosting.collectAsState()
    // 250ms 防抖后查索引与股票；后台补索引跑完时再查一次
    LaunchedEffect(kw, filling) {
        // A new keystroke changes kw and cancels this effect during the delay. Typing "abc"
        // quickly therefore runs a single query for "abc" 250 ms after the last key.
        delay(250)
        // Both index queries run on the IO dispatcher and are assigned together after both return.
        idx = withContext(Dispatchers.IO) { c.searchBoost.searchSessions(kw) to c.searchBoost.searchMsgs(kw) }
        // Any exception from the cloud call becomes an empty list, so a network failure just hides
        // the stock section.
        stocks = if (kw.isEmpty()) emptyList() else try { c.cloud.searchStocks(kw) } catch (_: Exception) { emptyList() }
    }

    // Closes the layer before setting Shell.agentSession, which carries the session id and the
    // project's id, name, path and source.
    fun task(p: ProjectDto, sid: String): () -> Unit = { onClose(); Shell.agentSession.value = AgentSessionRef(sid, p.id, p.name, p.path, p.source) }
    // 索引里的会话：对话进聊天，项目下的任务进记录页，两头都不认识的不列
    fun opener(sid: String): (() -> Unit)? {
        // Chat sessions are checked first, so an id that is both a chat and a task opens the chat.
        if (sessions.value.any { it.id == sid }) return { onClose(); c.chat.switchSession(sid); Shell.chatOpen.value = true }
        // Takes the first project, in list order, whose loaded sessions contain the id. If no
        // project matches, null drops the hit from the results.
        val p = taskProjects.value.firstOrNull { p -> projSessions.value[p.id].orEmpty().any { it.id == sid } } ?: return null
        return task(p, sid)
    }
    fun jump(open: suspend () -> Unit) {
        // A second tap while an open is in flight does nothing.
        if (jumping.value) return
        jumping.value = true
        scope.launch { open() }
    }
    // An empty keyword never matches. The match is a case-insensitive substring, so "api" matches
    // "My API".
    val has = { s: String -> kw.isNotEmpty() && s.contains(kw, ignoreCase = true) }
    // mapNotNull pairs each row with its open action and drops rows that opener cannot place.
    val sessHits = idx.first.mapNotNull { r -> opener(r.id)?.let { r to it } }
    val msgHits = idx.second.mapNotNull { h -> opener(h.sid)?.let { h to it } }
    val projHits = taskProjects.value.mapNotNull { p ->
        val ts = projSessions.value[p.id].orEmpty().filter { has(p.name) || has(it.title) }
        // A project whose name matches is listed even if it has no tasks, and then shows only its
        // header.
        if (has(p.name) || ts.isNotEmpty()) p to ts else null
    }
    val subHits = subs.value.filter { has(it.name) }

    Column(
        Modifier.fillMaxSize().background(StudioColors.bg)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StudioTextField(q, { q = it }, Modifier.weight(1f), placeholder = "搜会话、消息、项目、订阅、股票")
            HeaderAction("取消", onClick = onClose)
        }
        if (jumping.value) HintText("正在打开…", Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when {
                kw.isEmpty() -> item { HintText("输入关键词", Modifier.padding(16.dp)) }
                // During the 250 ms debounce, the index and stock lists still hold the previous
                // keyword's results, so this check can trail the text field briefly.
                sessHits.isEmpty() && msgHits.isEmpty() && projHits.isEmpty() && subHits.isEmpty() && stocks.isEmpty() ->
                    item { HintText("没有找到「$kw」", Modifier.padding(16.dp)) }
            }
            section("会话", sessHits) { (r, open) -> Hit(r.goal, r.state, open) }
            section("消息", msgHits) { (h, open) -> Hit(h.goal, h.snippet, open) }
            // 项目名命中列出它的全部任务，否则只列标题命中的任务
            projHits.forEach { (p, ts) ->
                item { HintText("项目 · ${p.name}", Modifier.padding(start = 16.dp, top = 8.dp)) }
                // Task hits open directly, without the jump guard.
                ts.forEach { s -> item { Hit(s.title, s.state, task(p, s.id)) } }
            }
            // The open helpers receive onClose and the jumping state. The stock helper also
            // receives the subscription list.
            section("订阅", subHits) { s -> Hit(s.name, subTypeLabel(s.type)) { jump { openSourceSubscription(c, s, onClose, jumping) } } }
            section("股票", stocks) { s -> Hit(s.name, s.code) { jump { openStockSuggestion(c, s, onClose, subs, jumping) } } }
        }
    }
}

/** 一类命中：标题行，下面每条一张卡；没有命中就不列。 */
private fun <T> LazyListScope.section(title: String, rows: List<T>, row: @Composable (T) -> Unit) {
    // An empty category adds no header at all.
    if (rows.isEmpty()) return
    item { HintText(title, Modifier.padding(start = 16.dp, top = 8.dp)) }
    // Each row becomes its own lazy item under the header.
    rows.forEach { item { row(it) } }
}

@Composable
private fun Hit(title: String, sub: String, onClick: () -> Unit) {
    CardPanel(Modifier.padding(horizontal = 12.dp), onClick = onClick) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            BodyText(title, size = 15, maxLines = 1)
            // The subtitle line is skipped when empty, for example a session with no state text.
            if (sub.isNotEmpty()) HintText(sub, maxLines = 2)
        }
    }
}
