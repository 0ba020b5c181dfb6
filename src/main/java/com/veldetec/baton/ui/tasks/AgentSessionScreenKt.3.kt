package com.veldetec.baton.ui.tasks

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.executingIndicator(toolRunning: Boolean, workedMillis: Long, assistantText: MutableState<String>) {
    // 执行中提示：圆点 + 状态文字；工具调用中优先提示，其次附已干活时长
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(StudioColors.accent),
        )
        Text(
            when {
                // The tool message needs both assistant text and a running tool; with no text yet,
                // a running tool still shows the generic working label.
                assistantTextOf(assistantText).isNotEmpty() && toolRunning -> "正在调用工具…"
                // Elapsed time appears only when workedMillis is positive; zero or a negative
                // value falls back to the bare label.
                workedMillis > 0 -> "小元正在干活 · 已 " + fmtWorked(workedMillis)
                else -> "小元正在干活"
            },
            Modifier.padding(start = 8.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
    // This spacer sits outside the Row and separates the indicator from the next list item.
    Spacer(Modifier.size(10.dp))
}

private fun LazyListScope.addSessionItems(
    toolRunning: Boolean,
    streamText: String,
    pendingItems: MutableState<List<Any?>>,
    awaitingAccept: Boolean,
    taskAcc: TaskAcc?,
    sessionRef: AgentSessionRef,
    entries: MutableState<List<UiEntry>>,
    scope: CoroutineScope,
    container: AppContainer,
    focusManager: FocusManager,
    inputText: MutableState<String>,
    draftText: MutableState<String>,
    sessionTitle: MutableState<String>,
    pendingApproval: MutableState<Boolean>,
    lastError: MutableState<String?>,
    toolStatus: MutableState<String?>,
    status: MutableState<String>,
    startedAt: MutableState<Long?>,
    tokenCount: MutableState<Int>,
    modelName: MutableState<String?>,
    thinkingText: MutableState<String?>,
    planText: MutableState<String?>,
    planVisible: MutableState<Boolean>,
    showTools: MutableState<Boolean>,
    expandedIds: MutableState<Set<String>>,
    assistantText: MutableState<String>,
    workedMillis: Long,
    context: Context,
    menuOpen: MutableState<Boolean>,
    renameTarget: MutableState<String?>,
    deleteTarget: MutableState<String?>,
    copiedId: MutableState<Boolean>,
    forkSource: MutableState<AgentSessionRef?>,
    dismissed: MutableState<Boolean>,
    reviewOpen: MutableState<Boolean>,
    reviewTarget: MutableState<AgentSessionRef?>,
    readOnly: Boolean,
    workspacePath: String,
    diffText: MutableState<String?>,
    diffCount: MutableState<Int>,
    scrollState: MutableState<LazyListState>,
    expandState: MutableState<Boolean?>,
    historyFilter: MutableState<String>,
) {
    val entriesList = entriesOf(entries)
    // 最后一条用户或助手消息的下标，无则为 -1
    val lastTurnIndex = entriesList.indexOfLast { it is UserEntry || it is AssistantEntry }
    itemsIndexed(entriesOf(entries)) { index, entry ->
        entryContent(index, entry, lastTurnIndex, scope, container, sessionRef, focusManager, inputText, entries, draftText, sessionTitle, pendingApproval, lastError, toolStatus, status, startedAt, tokenCount, modelName, thinkingText, planText, planVisible, showTools, expandedIds)
    }
    // 执行中且尚无助手文本（或工具正在调用）时显示执行提示
    if (statusOf(status) == "executing" && (assistantTextOf(assistantText).isEmpty() || toolRunning)) {
        item {
            executingIndicator(toolRunning, workedMillis, assistantText)
        }
    }
    // 流式助手文本，末尾带光标
    if (streamText.isNotEmpty() && !toolRunning) {
        item {
            // The trailing block glyph acts as a typing cursor and is not part of streamText.
            AssistantStreaming(streamText + " ▌")
            Spacer(Modifier.size(10.dp))
        }
    }
    // The whole queue renders as one item, added only when the queue is non-empty.
    if (pendingItems.value.isNotEmpty()) {
        item {
            pendingQueueItem(pendingItems, scope, container, sessionRef, context, menuOpen, renameTarget, deleteTarget, draftText, copiedId, forkSource)
        }
    }
    if (awaitingAccept) {
        val acc = taskAcc
        // The acceptance card shows when there is no task record, when acceptedAt is 0, or when
        // the dismissed flag is set.
        if (acc == null || acc.acceptedAt == 0L || dismissedOf(dismissed)) {
            item {
                acceptanceItem(reviewOpen, reviewTarget, sessionRef, focusManager, container, scope, inputText, readOnly, workspacePath, status, diffText, diffCount, lastError, sessionTitle, toolStatus, entries, startedAt, tokenCount, modelName, thinkingText, planText, planVisible, showTools, expandedIds, scrollState, expandState)
            }
        }
    }
    // A missing session id wins over the empty-history hint; at most one of the two is added.
    if (sessionRef.sid.isEmpty()) {
        item { noSessionHint() }
    } else if (entriesOf(entries).isEmpty() && assistantTextOf(assistantText).isEmpty() && historyFilterOf(historyFilter).isEmpty()) {
        // Needs no entries, no assistant text and an empty history filter, so a filter with no
        // matches adds no placeholder.
        item { emptyHistoryHint() }
    }
}
