package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.data.StockDetailPayload
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

@Composable
fun DigestTab(
    state: LazyListState,
    onGoSubs: () -> Unit,
    onOpenStock: (StockDetailPayload) -> Unit,
    onAskXiaogong: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val container: AppContainer = StudioApp.container
    val err = DigestStore.err.collectAsState()
    val busy = DigestStore.busy.collectAsState()
    val loaded = DigestStore.loaded.collectAsState()
    val cur = DigestStore.currentArchive.collectAsState()
    val items = DigestStore.items.collectAsState()
    val subsState = DigestStore.subs.collectAsState()
    val archives = DigestStore.archives.collectAsState()
    val currentId = DigestStore.currentId.collectAsState()
    val openId = DigestStore.openId.collectAsState()
    val droppedOpen = DigestStore.droppedOpen.collectAsState()
    val mutedOpen = DigestStore.mutedOpen.collectAsState()
    val readOpen = DigestStore.readOpen.collectAsState()
    val publicNotes = DigestStore.fbNotes.collectAsState()
    val sourceHealth = DigestStore.sourceHealth.collectAsState()
    val stockVerdicts = DigestStore.stockVerdicts.collectAsState()
    val cardsInfo: Map<String, StockCardInfo> by DigestStore.cardsInfo.collectAsState()
    // The Unit key runs this once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { DigestStore.loadOnce() }
    // Read once when this composable enters the composition. A missing key or unparsable JSON both
    // start from an empty object rather than failing the screen.
    val myFb = remember {
        mutableStateOf<kotlinx.serialization.json.JsonObject>(
            try { container.kv.getString("digest.acts")?.let { kotlinx.serialization.json.Json.parseToJsonElement(it).jsonObject } ?: kotlinx.serialization.json.JsonObject(emptyMap()) } catch (_: Throwable) { kotlinx.serialization.json.JsonObject(emptyMap()) }
        )
    }

    // The first archive in the list counts as home. With no archives, isHome is false and the
    // indicator strip is not shown.
    val isHome = archives.value.isNotEmpty() && archives.value[0].id == currentId.value
    val olderArchives = archives.value.filter { it.id != currentId.value }

    // Picked items that carry a face go to their face group, not here. Muted picks still count, so
    // the 精选 header can show while the rows below, drawn from facePickVisible, are fewer.
    val facePicks: List<CloudDigestItem> = items.value.filter { it.picked && faceOf(it).isEmpty() }
    // Built from all items, picked or not, and it feeds the mute queue below.
    val muted: List<CloudDigestItem> = items.value.filter { it.feedback == "mute" }
    val facePickVisible: List<CloudDigestItem> = facePicks.filter { it.feedback != "mute" }
    // Example: 8 visible picks give 5 rows here and 3 behind the "更多 3 项" toggle.
    val facePickTop: List<CloudDigestItem> = facePickVisible.take(5)
    val facePickRest: List<CloudDigestItem> = facePickVisible.drop(5)
    // —— 散池（非 picked 且非 mute） ——
    val loose: List<CloudDigestItem> = items.value.filter { !it.picked && faceOf(it).isEmpty() && it.feedback != "mute" }
    // —— 六面分组（按 face 字段，排除 mute） ——
    val allVisible: List<CloudDigestItem> = items.value.filter { it.feedback != "mute" }
    // Sections follow the order of FACE_LABELS, and faces with no visible items are dropped. An
    // item whose face is non-empty but matches no code here lands in no section, since the picks
    // and the loose pool both require an empty face.
    val groupedFaces: List<Triple<String, String, List<CloudDigestItem>>> = FACE_LABELS.map { (code, label) ->
        Triple(code, label, allVisible.filter { faceOf(it) == code })
    }.filter { it.third.isNotEmpty() }

    // With no health data this becomes "" and the status text is skipped. Example: 5 sources with
    // 4 ok gives "来源 4/5 个正常 · 1 个拉取失败".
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
    // groupBy keeps the order in which each subscription id first appears. Every unknown id forms
    // its own group, so two vanished subscriptions give two separate "其他来源" headings.
    val restBySub: List<Triple<String, String, List<CloudDigestItem>>> = facePickRest.groupBy { it.subscription_id }.map { (subId, list) ->
        Triple(subId, subsById[subId]?.name ?: "其他来源", list.toList())
    }
    // 已有研判时，还没出研判的来源数
    val missingVerdicts = if (stockVerdicts.value.isEmpty()) 0 else maxOf(0, sourceHealth.value.size - stockVerdicts.value.size)
    // A single snapshot, so the null check below and every item lambda see the same archive.
    val digest = cur.value

    LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(top = 10.dp, bottom = 26.dp)) {
            // 未加载完之前显示骨架占位
            if (!loaded.value) {
                item("skeleton") {
                    // Half-alpha outlineVariant gives the skeleton bars a faint placeholder tone.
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
                            // Blank tail so the skeleton fills roughly one screen.
                            Box(Modifier.fillMaxWidth().height(64.dp))
                        }
                    }
                }
                // While loading, only the skeleton is emitted. The status row, errors and every
                // section stay hidden until loaded turns true.
                return@LazyColumn
            }

            if (digest == null) {
                item("empty") {
                    // fillParentMaxSize centres the empty card in the visible viewport, not just
                    // in the item's own height.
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
                // A null archive ends the list here, so no status row or busy indicator is shown
                // in the empty state.
                return@LazyColumn
            }

            item("status") {
                // If any one source fails, the line gets a ⚠ prefix and the error colour.
                val degraded = sourceHealth.value.values.any { !it.ok }
                Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
                    if (busy.value) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    val e = err.value
                    // Both null and "" hide the error text.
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
                    if (missingVerdicts > 0) {
                        Text("$missingVerdicts 个来源暂无研判", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            if (isHome) {
                item("indicators") {
                    com.veldetec.baton.ui.common.IndicatorStrip(digest.id, modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
                }
            }
            // —— 精选 ——
            if (facePicks.isNotEmpty()) {
                item("facePicks") {
                    Text("精选（此档瓜主们都把它们捞出来了）", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                }
                item("facePicksTop") {
                    // Tapping a row toggles the user's own vote. If it is already mine_up or
                    // mine_down the call sends mine_clear, otherwise it sends mine_up.
                    com.veldetec.baton.ui.common.TimelineCard { facePickTop.forEach { TimelineRow(digest.id, it, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }) } }
                }
                if (restBySub.isNotEmpty()) {
                    item("facePicksMore") {
                        // Keyed on digest.id, so switching archives starts collapsed again. The
                        // saved flag survives the item scrolling away and configuration changes.
                        val tog = rememberSaveable(digest.id) { mutableStateOf(false) }
                        // Total across all subscription groups. Example: groups of 2 and 1 give
                        // "更多 3 项".
                        val restCount = restBySub.sumOf { it.third.size }
                        Column {
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { tog.value = !tog.value }.padding(horizontal = 6.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                                Text(if (tog.value) "收起 $restCount 项 ⌃" else "更多 $restCount 项 ⌄", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                            }
                            if (tog.value) {
                                restBySub.forEach { (_, name, list) ->
                                    Text("$name · ${list.size} 条", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                                    com.veldetec.baton.ui.common.TimelineCard { list.forEach { TimelineRow(digest.id, it, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }) } }
                                }
                            }
                        }
                    }
                }
            }
            // —— 六面分组 ——
            groupedFaces.forEach { (code, label, list) ->
                item("face-$code") {
                    Column {
                        Text("$label · ${list.size} 条", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                        com.veldetec.baton.ui.common.TimelineCard { list.forEach { TimelineRow(digest.id, it, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }) } }
                    }
                }
            }
            // —— 自选 ⭐ 命中行（只渲染 starred 命中）——
            run {
                // Only starred verdicts are drawn here. Unstarred ones still count toward
                // missingVerdicts.
                val starredHits = stockVerdicts.value.filter { it.starred }
                if (starredHits.isNotEmpty()) {
                    item("starredTitle") {
                        Text("自选命中（⭐）", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                    }
                    starredHits.forEach { v ->
                        val code = v.code
                        // Falls back to the code when the verdict has no name.
                        val name = v.name.ifEmpty { code }
                        val verdict = v.verdict
                        // Any verdict string not listed falls back to the same colour as 不足以判断.
                        val c0 = when (verdict) {
                            "利好倾向" -> androidx.compose.ui.graphics.Color(0xFFE4470F)
                            "利空倾向" -> androidx.compose.ui.graphics.Color(0xFF6B7280)
                            "中性" -> androidx.compose.ui.graphics.Color(0xFF4DB8E8)
                            "不足以判断" -> androidx.compose.ui.graphics.Color(0xFF3A4A60)
                            else -> androidx.compose.ui.graphics.Color(0xFF3A4A60)
                        }
                        // Compose requires lazy-list keys to be unique, so each code may appear in
                        // only one starred verdict. Because clickable comes after the inner 10 dp
                        // padding, taps register only on the inset content, not on the padded
                        // margin.
                        item(key = "star-${code}") {
                            // The payload always carries an empty item list. When cardsInfo has no
                            // entry for the code, midTag is "".
                            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surface).padding(10.dp).clickable { onOpenStock(StockDetailPayload(code, name, cardsInfo.get(code)?.midTag.orEmpty(), v, emptyList<CloudDigestItem>())) }, verticalAlignment = Alignment.CenterVertically) {
                                Text("⭐", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(end = 8.dp))
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(code, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 6.dp))
                                        Text(name.ifEmpty { code }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                        Text(verdict, style = MaterialTheme.typography.labelSmall, color = c0, fontWeight = FontWeight.Bold)
                                    }
                                    Text(v.reason, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                    // Emitted only when there is at least one starred hit, so no gap is left
                    // otherwise.
                    item("starredSpacer") { Spacer(Modifier.height(8.dp)) }
                }
            }
            // —— 散池（其他瓜） ——
            if (loose.isNotEmpty()) {
                // Same split as the picks: 5 shown, the rest collapsed. Example: 12 loose items
                // give "更多 7 项".
                val looseTop = loose.take(5)
                val looseRest = loose.drop(5)
                item("looseTitle") {
                    Text("散池（其他瓜） · ${loose.size} 条", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                }
                item("looseTop") {
                    com.veldetec.baton.ui.common.TimelineCard { looseTop.forEach { TimelineRow(digest.id, it, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }) } }
                }
                if (looseRest.isNotEmpty()) {
                    item("looseMore") {
                        // Separate from the picks toggle because it lives in a different item, but
                        // it is reset by a digest.id change in the same way.
                        val tog = rememberSaveable(digest.id) { mutableStateOf(false) }
                        Column {
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { tog.value = !tog.value }.padding(horizontal = 6.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                                Text(if (tog.value) "收起 ${looseRest.size} 项 ⌃" else "更多 ${looseRest.size} 项 ⌄", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                            }
                            if (tog.value) com.veldetec.baton.ui.common.TimelineCard { looseRest.forEach { TimelineRow(digest.id, it, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) }) } }
                        }
                    }
                }
            }
            // —— 已删除（恢复用）——
            if (droppedOpen.value) {
                // Dropped items are only filtered out of the read list. The face, pick and loose
                // sections exclude mute alone.
                val dq = items.value.filter { it.feedback == "drop" }
                item("dropQueue") {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerLowest).padding(8.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("已删除", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            TextButton(onClick = { DigestStore.setDroppedOpen(false) }) { Text("收起队列 ⌃") }
                        }
                        // An open queue with nothing in it shows a hint instead of collapsing.
                        if (dq.isEmpty()) {
                            Text("暂无已删除条目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp))
                        } else {
                            dq.forEach { x ->
                                Column(Modifier.padding(vertical = 8.dp)) {
                                    Text("${x.subscriptionName} · ${x.author.ifEmpty { x.subscriptionName }}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    Text(x.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                                    // Restoring sends an empty action for this item, the same call
                                    // the mute queue uses.
                                    TextButton(onClick = { scope.launch { handleFbById(x.id, "", "", container, myFb) } }) { Text("恢复到原状", color = MaterialTheme.colorScheme.primary) }
                                }
                            }
                        }
                    }
                }
            }
            // —— 已静音（可恢复到未动） ——
            if (mutedOpen.value) {
          // Lists every muted item, picked or not, because muted is taken from the full item list.
          item("muteQueue") {
                  Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerLowest).padding(8.dp)) {
                      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                          Text("已静音", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                          TextButton(onClick = { DigestStore.setMutedOpen(false) }) { Text("收起队列 ⌃") }
                      }
                      if (muted.isEmpty()) {
                          Text("暂无已静音条目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp))
                      } else {
                          muted.forEach { x ->
                              Column(Modifier.padding(vertical = 8.dp)) {
                                  Text("${x.subscriptionName} · ${x.author.ifEmpty { x.subscriptionName }}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                  Text(x.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                                  TextButton(onClick = { scope.launch { handleFbById(x.id, "", "", container, myFb) } }) { Text("恢复到未动", color = MaterialTheme.colorScheme.primary) }
                              }
                          }
                      }
                  }
              }
          }
            // —— 已读（本档展开时，列出已有反馈的条目） ——
            if (readOpen.value[digest.id] == true) {
                // This lists any item with feedback other than mute or drop, such as mine_up.
                // Those items also stay in their normal section above, and the "read-" key prefix
                // keeps the duplicate rows apart.
                val readItems = items.value.filter { !it.feedback.isNullOrEmpty() && it.feedback != "mute" && it.feedback != "drop" }
                readItems.forEach { x ->
                    item("read-${x.id}") {
                        TimelineRow(digest.id, x, showActs = true, onDetail = { item -> scope.launch { handleFbById(item.id, if (item.feedback == "mine_up" || item.feedback == "mine_down") "mine_clear" else "mine_up", "", container, myFb) } }, onGoAsk = onAskXiaogong, publicNotes = publicNotes, onOpenViews = { item -> DigestStore.setMyActsFor(item.id, true) })
                    }
                }
            }
        }
  }
