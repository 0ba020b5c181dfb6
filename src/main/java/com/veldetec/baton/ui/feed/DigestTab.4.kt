package com.veldetec.baton.ui.feed

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.SourceHealth
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.ui.components.BleedDivider
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The call does not wait for the work, which runs in the given scope and is cancelled along with
 * it.
 */
private fun launchToggleRead(scope: CoroutineScope, item: CloudDigestItem) {
    scope.launch { toggleReadSuspend(item) }
}

private fun launchMarkSaved(scope: CoroutineScope, item: CloudDigestItem) {
    scope.launch { markSavedSuspend(item) }
}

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
    // Dividers go only between sections, never above the first one.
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
        // The count in the header is every item in the section, including read items hidden by the
        // filter.
        Text(
            "$name（${items.size} 条）",
            modifier = Modifier.weight(1f),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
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
        // A section with no entry in readOpen counts as collapsed, because only an explicit true
        // shows its read items.
        readOpen.value[name] == true ||
            it.read_at == null ||
            highlightedId.value == it.id
    }
    visible.forEachIndexed { idx, item ->
        if (idx > 0) InsetDivider()
        val subName = nameOf(subscriptions, item.subscription_id)
        val isHighlighted = highlightedId.value == item.id
        val imp = labels.value[item.id]
        // The callbacks are remembered per item, so they keep the same identity across
        // recompositions until one of their keys changes.
        val onCardTap = remember(item) { { DigestStore.toggleItem(item) } }
        val onRead = remember(scope, item) { { launchToggleRead(scope, item) } }
        val onSave = remember(scope, item) { { launchMarkSaved(scope, item) } }
        // The busy flags are looked up per item id and per action, so one row's pending action
        // does not affect another row.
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
            val t = itemTime(item.published_at)
            if (t.isNotEmpty()) Text(
                t,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 12.sp,
            )
        }
    }
    // The toggle appears only when the section has at least one read item, counted over all items
    // rather than only the visible ones. With 5 items of which 2 are read, it reads "▸ 已读 2 条".
    if (items.count { it.read_at != null } > 0) {
        InsetDivider()
        val n = items.count { it.read_at != null }
        // This uses the same check as the visibility filter, so the label always matches whether
        // read items are currently shown.
        val expanded = readOpen.value[name] == true
        val onToggle = remember(readOpen, name) { { toggleSectionOpen(name, readOpen) } }
        FullGhostToggle(
            if (expanded) "▾ 收起已读" else "▸ 已读 $n 条",
            color = StudioColors.muted,
            onClick = onToggle,
        )
    }
}
