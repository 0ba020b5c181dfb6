package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * 干什么：滚到最后一条（看到最新）并记为"在底"。必须在协程里调。
 */
internal suspend fun scrollToLastItem(listState: LazyListState, atBottomFlag: MutableState<Boolean>) {
    // An empty list gives -1, so it is coerced to index 0.
    val last = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    // A huge offset shows the end of a tall last item.
    listState.scrollToItem(last, scrollOffset = 100_000_000)
    atBottomFlag.value = true
}
