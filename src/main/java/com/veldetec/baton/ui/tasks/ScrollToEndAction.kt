package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Jump to chat end + stick to bottom.
class ScrollToEndAction(
    private val listState: LazyListState,
    private val atBottom: MutableState<Boolean>
) {
    /**
     * With zero items, totalItemsCount - 1 is -1 and is coerced to 0, so the index is never
     * negative.
     */
    suspend fun run() {
        // Jump to the end + stick to bottom. A big offset clamps to the last item's
        // true end, so this reaches the very bottom even when that item is taller
        // than the viewport.
        listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0), 100_000_000)
        setAtBottom(atBottom, true)
    }
}
