/*
 * Jumps the list to its last item, then marks it as resting at the bottom.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.ranges.coerceAtLeast

/** 滚到列表末尾并设 atBottom。大偏移保证停在最后一项的底部。 */
internal suspend fun scrollToEndAndSetAtBottom(
    listState: LazyListState,
    atBottom: MutableState<Boolean>,
) {
    // An empty list gives -1, so the index is clamped to 0.
    val last = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    listState.scrollToItem(last, 100_000_000)
    atBottom.value = true
}
