package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * 干什么：滚到最顶并记为"不在底"。必须在协程里调。
 */
internal suspend fun scrollToFirstItem(listState: LazyListState, atBottomFlag: MutableState<Boolean>) {
    listState.scrollToItem(0)
    // The flag is set only after the suspend scroll returns.
    atBottomFlag.value = false
}
