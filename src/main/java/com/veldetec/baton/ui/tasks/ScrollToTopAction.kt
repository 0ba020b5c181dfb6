package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Jump to the chat top and stop sticking to the bottom.
class ScrollToTopAction(
    private val listState: LazyListState,
    private val atBottom: MutableState<Boolean>
) {
    suspend fun run() {
        // scrollToItem suspends until the jump is done, so atBottom is cleared only afterwards.
        listState.scrollToItem(0)
        setAtBottom(atBottom, false)
    }
}
