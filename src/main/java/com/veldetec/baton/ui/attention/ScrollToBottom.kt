/*
 * Jumps a lazy list to its final item and marks the list as being at the bottom.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** 滚到底。100M 偏移 = 任意 maxOffset 之下都"到 ceiling"。atBottom 同步 true。 */
internal suspend fun scrollToBottom(listState: LazyListState, atBottom: MutableState<Boolean>) {
    // An empty list gives -1 here, which is coerced to index 0.
    val last = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    listState.scrollToItem(last, 100_000_000)
    atBottom.value = true
}
