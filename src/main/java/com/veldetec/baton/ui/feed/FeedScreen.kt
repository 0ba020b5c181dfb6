/*
 * Builds the feed screen: a two-cell segment bar bound to the shared Shell.seg flow, above a
 * pull-to-refresh container that shows either the digest tab or the feed tab. Each tab has its own
 * screen-level LazyListState, so switching segments keeps both scroll positions. The pull gesture
 * reads Shell.seg when it fires, both to choose which list's scroll state gates it and to choose
 * which store refreshes. A resume listener is registered once and removed on dispose, and it
 * refreshes the feed and then the digest.
 */
package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.PullToRefreshBox
import com.veldetec.baton.ui.components.rememberPullRefreshState
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

/**
 * Feed — 顶部"动态 / 简报"段控。切段不丢滚动位(两份列表
 * 状态各自独立、screen 级 rememberLazyListState)。
 */
@Composable
fun FeedScreen(
    // 本 screen 的下拉刷新可用谓词，传给本 screen 的 PullToRefreshBox。
    pullEnabled: () -> Boolean,
    onAskXiaogong: (String) -> Unit,
    onGoSubs: () -> Unit,
    onOpenStock: (StockDetailPayload) -> Unit,
    onOpenSource: (SourceDetailPayload) -> Unit,
) {
    val app = StudioApp.container
    // seg is observed state, so a change recomposes and swaps the tab; the lambdas below read
    // Shell.seg.value directly, so they see the value at the moment they are called.
    val seg by Shell.seg.collectAsState()
    // Both states are created here whatever the segment, so the hidden tab's state survives while
    // the other tab is shown.
    val feedList = rememberLazyListState()
    val digestList = rememberLazyListState()
    // 本 screen 顶部下拉刷新状态，按可见段联动（见下文 PullToRefreshBox）。
    val pullRefresh = rememberPullRefreshState()
    val scope = rememberCoroutineScope()

    // 回前台时依次刷新动态与简报
    DisposableEffect(Unit) {
        // onResume returns an unregister function, kept as off and called in onDispose so the
        // listener ends with the screen; the Unit key registers it once per entry into
        // composition.
        val off = app.resume.onResume {
            // Both calls run in order inside one coroutine, so the digest refresh starts only
            // after FeedStore.onResumeTick returns.
            scope.launch {
                FeedStore.onResumeTick()
                DigestStore.refresh()
            }
        }
        onDispose { off() }
    }

    Column(Modifier.fillMaxSize()) {
        // Writing Shell.seg.value updates the shared flow, and the collected seg then recomposes
        // this screen.
        SegBar(seg, { Shell.seg.value = it })
        // 传"当前可见段的列表是否仍能向上滚"给下拉刷新：动态/简报各自独立的
        // LazyListState，切段时这里读到的是当段自己的滚动状态。
        PullToRefreshBox(
            state = pullRefresh,
            canScrollUp = { if (Shell.seg.value == "digest") digestList.canScrollBackward else feedList.canScrollBackward },
            // 按当前可见段分发刷新动作：动态走 FeedStore.pullRefresh()，简报走 DigestStore.refresh()。
            onRefresh = { if (Shell.seg.value == "digest") DigestStore.refresh() else FeedStore.pullRefresh() },
            modifier = Modifier.fillMaxSize(),
            enabled = pullEnabled,
        ) {
            // Any value other than "digest" shows the feed tab, as in canScrollUp and onRefresh
            // above.
            if (seg == "digest") DigestTab(digestList, onGoSubs, onOpenStock, onAskXiaogong)
            else FeedTab(feedList, onAskXiaogong, onGoSubs)
        }
    }
}

@Composable
private fun SegBar(seg: String, onSeg: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 2.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(11.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each cell takes weight 1f, so the two share the row evenly; a seg value other than
        // "feed" or "digest" highlights neither.
        SegCell("动态", seg == "feed", Modifier.weight(1f)) { onSeg("feed") }
        SegCell("简报", seg == "digest", Modifier.weight(1f)) { onSeg("digest") }
    }
}

@Composable
private fun SegCell(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The remembered source stays stable across recompositions, and indication = null below draws
    // no press ripple.
    val s = remember { MutableInteractionSource() }
    Box(
        modifier.clip(RoundedCornerShape(8.dp))
            .background(if (on) StudioColors.accentSoft else Color.Transparent)
            .clickable(interactionSource = s, indication = null, onClick = { onClick() })
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 14.5.sp,
            fontWeight = FontWeight.Normal,
            color = if (on) StudioColors.accent else StudioColors.muted)
    }
}
