/*
 * Jumps to the end of the list instantly, without animation.
 */
package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** 回最晚一条（底部），滚完立即把 [atBottom] 置为 true。 */
suspend fun scrollToBottom(listState: LazyListState, atBottom: MutableState<Boolean>) {
    // With 5 items this is 4; an empty list gives -1, which is clamped to 0.
    val last = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    // scrollOffset 给一个大正数 → 越界后被钳位到列表末尾，
    // 最后一条比视口高时也能看到它的底部。
    listState.scrollToItem(last, scrollOffset = 100_000_000)
    atBottom.value = true
}
