/*
 * Returns the list to its first item and clears the at-bottom flag.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** 滚到最上并清 atBottom。 */
internal suspend fun scrollToStartAndClearAtBottom(
    listState: LazyListState,
    atBottom: MutableState<Boolean>,
) {
    listState.scrollToItem(0)
    // Cleared only once the scroll call returns.
    atBottom.value = false
}
