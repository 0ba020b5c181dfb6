/*
 * Mirror of scrollToBottom.
 */
package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** 回第一条：scrollToItem(0) 瞬时定位，不带滚动动画；随后把 [atBottom] 置为 false。 */
suspend fun scrollToTop(listState: LazyListState, atBottom: MutableState<Boolean>) {
    listState.scrollToItem(0)
    // This is set after the scroll, so atBottom changes only once the jump has completed.
    atBottom.value = false
}
