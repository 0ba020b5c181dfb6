package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.theme.StudioColors
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
private fun MessageArea(
    msgs: List<ChatRepository.ChatMsg>, busy: Boolean, enabled: Boolean, sessionId: String, index: Int,
    onItemClick: (String) -> Unit, onItemLongClick: (String) -> Unit, onItemAction: (String) -> Unit,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 跟随策略：按消息内容键观察 + 「是否贴底」状态决定
    var atBottom by remember { mutableStateOf(true) }
    // 窗口化渲染：只显示最近 windowCount 条消息，每次按 50 条回填
    var windowCount by remember { mutableIntStateOf(50) }
    // 首条消息变化（换会话）时重置窗口
    val mkey = msgs.firstOrNull()?.ts ?: 0L
    // The key is 0 for an empty list, so emptying a session also resets the window.
    LaunchedEffect(mkey) { windowCount = 50 }
    val hiddenCount = (msgs.size - windowCount).coerceAtLeast(0)
    val windowed = if (hiddenCount > 0) msgs.takeLast(windowCount) else msgs
    // 展示前合并连续的用户气泡
    val displayed = collapseRepeatedUserTurns(windowed)
    // windowCount 增大后窗口顶部新插入一截旧气泡；补偿滚动，使当前可见首条保持目视位置
    LaunchedEffect(windowCount) {
        if (windowCount > 50) {
            // Counts the messages the latest 50-step growth exposed, capped by how many were
            // hidden before it. With 120 messages, going 50→100 exposes min(50, 70) = 50; going
            // 100→150 exposes min(50, 20) = 20.
            val prepended = min(50, msgs.size - windowCount + 50).coerceAtLeast(0)
            // Jumps to the item after the newly shown block, clamped to the last index, or to 0
            // while the list is empty.
            val anchor = (prepended + 1).coerceAtMost((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            listState.scrollToItem(anchor, 0)
        }
    }
    val isDragging = listState.isScrollInProgress
    LaunchedEffect(isDragging) {
        // Reads the live state rather than the key, so atBottom changes only once a drag or
        // animation has fully stopped.
        if (!listState.isScrollInProgress) {
            // 贴底判定：再向下无可滚动
            atBottom = !listState.canScrollForward
        }
    }
    // 新消息到达（用户发送=瞬贴底；AI 回复=仅在「已贴底」时瞬贴）；不贴底时只露按钮
    LaunchedEffect(msgs.size, busy, enabled) {
        // With nothing laid out yet, the last index would be -1.
        if (listState.layoutInfo.totalItemsCount < 1) return@LaunchedEffect
        val last = msgs.lastOrNull()
        // The huge offset carries the view past the top of the last item, so a bubble taller than
        // the screen still shows its end; scrolling stops at the end of the content.
        if (last?.role == "user" || atBottom) listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1, scrollOffset = 100000000)
    }
    // 流式增长跟随：流式 ai 气泡随 lastText 进度逐 tick 变长（msgs.size 不变→上面的 LaunchedEffect
    // 不重跑），需本键在 lastText 长度更新时把新增高度「带到底」
    val streamingKey = msgs.lastOrNull()?.text?.length
    LaunchedEffect(streamingKey) {
        // Skipped while the user is scrolling or has left the bottom, so streaming text never
        // pulls the view away from where they are reading.
        if (atBottom && !listState.isScrollInProgress && msgs.isNotEmpty()) {
            listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0), scrollOffset = 100000000)
        }
    }

    Box {
        LazyColumn(modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // hidden>0 时插入「上面还有 N 条」按钮（点击回填一页）。
            // 必须放在 displayed 之前：先 item() 即第 0 项
            if (hiddenCount > 0) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                        AssistChip(onClick = { windowCount += 50 }, label = { Text("上面还有 $hiddenCount 条") })
                    }
                }
            }
            // The position is part of the key, so two messages with the same role and ts still get
            // distinct keys.
            itemsIndexed(displayed, key = { i, m -> "$index-$sessionId-$i-${m.role}-${m.ts}" }) { _, m ->
                ChatMessageBubble(m, busy = busy, enabled = enabled,
                    onClick = { onItemClick(m.text) }, onLongClick = { onItemLongClick(m.text) }, onAction = onItemAction)
            }
            // While busy, this row is the last item, so scrolling to the bottom lands on it.
            if (busy) item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(14.dp))
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                        color = StudioColors.muted)
                    Spacer(Modifier.width(8.dp))
                    Text("AI 正在回复…", style = MaterialTheme.typography.labelSmall, color = StudioColors.muted)
                }
            }
        }
        // 滚动到顶/底控制按钮：可向上滚动时显示顶部按钮，未贴底时显示底部按钮
        if (listState.canScrollBackward) {
            Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp).size(36.dp)
                .clip(CircleShape)
                .background(StudioColors.card)
                .border(1.dp, StudioColors.line, CircleShape)
                .clickable { scope.launch { listState.animateScrollToItem(0); atBottom = !listState.canScrollForward } },
                contentAlignment = Alignment.Center) {
                Icon(Lc.chevronUp, contentDescription = "回到顶部", tint = StudioColors.ink, modifier = Modifier.size(18.dp))
            }
        }
        if (!atBottom) {
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp).size(36.dp)
                .clip(CircleShape)
                .background(StudioColors.card)
                .border(1.dp, StudioColors.line, CircleShape)
                .clickable { scope.launch { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1); atBottom = !listState.canScrollForward } },
                contentAlignment = Alignment.Center) {
                Icon(Lc.chevronDown, contentDescription = "回到底部", tint = StudioColors.ink, modifier = Modifier.size(18.dp))
            }
        }
    }
}
