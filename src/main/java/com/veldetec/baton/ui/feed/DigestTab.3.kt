package com.veldetec.baton.ui.feed

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.ui.components.BleedDivider
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// One flat run of digest rows: a two-digit position on the left, the subscription name on the right.
@Composable
private fun ColumnScope.flatRows(
    list: List<CloudDigestItem>,
    scope: CoroutineScope,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    context: Context,
    selectedId: State<String>,
    labels: State<Map<String, String>>,
    flags: MutableState<JsonObject>,
) {
    // Dividers go only between rows, so an empty list draws nothing and a single row has no
    // divider.
    list.forEachIndexed { itemIndex, item ->
        if (itemIndex > 0) InsetDivider()
        val itemName = nameOf(subscriptions, item.subscription_id)
        val isSelected = selectedId.value == item.id
        val label = labels.value[item.id]
        // Each callback is remembered against the item (and scope or context where captured), so
        // recomposition reuses the same lambda until a different item instance arrives.
        val onToggle: () -> Unit = remember(item) { { DigestStore.toggleItem(item) } }
        val onMemory: () -> Unit = remember(scope, item) { { scope.launch { memAction(item) } } }
        val onWatch: () -> Unit = remember(scope, item) { { scope.launch { watchAction(item) } } }
        val memTag = actOn(flags, item.id, "mem")
        val watchTag = actOn(flags, item.id, "watch")
        val onItemAction: (String) -> Unit = remember(subscriptions, scope, container, onAction, item) {
            { what: String -> itemAct(scope, flags, subscriptions, container, onAction, what, item) }
        }
        // The item is marked read before the URL is opened, so the mark stands even if opening
        // throws.
        val onOpen: () -> Unit = remember(item, context) {
            {
                DigestStore.markRead(item)
                openUrl(context, item.url)
            }
        }
        DigestRowWithDetail(
            item,
            itemName,
            isSelected,
            label,
            onToggle,
            onMemory,
            onWatch,
            memTag,
            watchTag,
            onItemAction,
            onOpen,
            {
                // The position is 1-based and zero-padded to two digits: index 0 shows "01", index
                // 11 shows "12", and from the 100th row on it shows three digits unpadded. The 20
                // dp minimum width keeps the name column aligned across rows.
                Text(
                    text = (itemIndex + 1).toString().padStart(2, '0'),
                    modifier = Modifier.widthIn(min = 20.dp),
                    color = StudioColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 21.sp,
                )
            },
        ) {
            // The subscription name is capped at 132 dp on one line with an ellipsis, so a long
            // name cannot crowd the rest of the row.
            Text(
                text = nameOf(subscriptions, item.subscription_id),
                modifier = Modifier.widthIn(max = 132.dp).align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 11.sp,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// A titled section of digest rows; sections after the first are set off by a full-width divider.
@Composable
private fun ColumnScope.sectionRows(
    sectionIndex: Int,
    title: String,
    list: List<CloudDigestItem>,
    scope: CoroutineScope,
    subscriptions: State<List<CloudSubscription>>,
    container: AppContainer,
    onAction: (String) -> Unit,
    context: Context,
    selectedId: State<String>,
    labels: State<Map<String, String>>,
    flags: MutableState<JsonObject>,
) {
    // Only sections after the first get the full-width divider, so nothing is drawn above the top
    // section.
    if (sectionIndex > 0) BleedDivider()
    // The header shows the row count, e.g. a section of 3 items reads "title（3 条）". An empty list
    // still gets its header with a count of 0.
    Text(
        text = "$title（${list.size} 条）",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = StudioLayout.gutter, top = 12.dp, end = StudioLayout.gutter, bottom = 4.dp),
        color = StudioColors.muted,
        fontSize = 13.sp,
    )
    // Rows inside a section are separated by inset dividers, with none before the first row.
    list.forEachIndexed { itemIndex, item ->
        if (itemIndex > 0) InsetDivider()
        val itemName = nameOf(subscriptions, item.subscription_id)
        val isSelected = selectedId.value == item.id
        val label = labels.value[item.id]
        val onToggle: () -> Unit = remember(item) { { DigestStore.toggleItem(item) } }
        val onMemory: () -> Unit = remember(scope, item) { { scope.launch { memAction(item) } } }
        val onWatch: () -> Unit = remember(scope, item) { { scope.launch { watchAction(item) } } }
        val memTag = actOn(flags, item.id, "mem")
        val watchTag = actOn(flags, item.id, "watch")
        val onItemAction: (String) -> Unit = remember(subscriptions, scope, container, onAction, item) {
            { what: String -> itemAct(scope, flags, subscriptions, container, onAction, what, item) }
        }
        val onOpen: () -> Unit = remember(item, context) {
            {
                DigestStore.markRead(item)
                openUrl(context, item.url)
            }
        }
        DigestRowWithDetail(
            item,
            itemName,
            isSelected,
            label,
            onToggle,
            onMemory,
            onWatch,
            memTag,
            watchTag,
            onItemAction,
            onOpen,
        ) {
            Text(
                text = nameOf(subscriptions, item.subscription_id),
                modifier = Modifier.align(Alignment.CenterVertically),
                color = StudioColors.muted,
                fontSize = 12.sp,
            )
        }
    }
}
