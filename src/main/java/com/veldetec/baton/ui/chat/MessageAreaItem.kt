package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veldetec.baton.data.ChatRepository

/**
 * 是何时使用：MessageArea LazyColumn 的 itemContent。
 * 干什么：按下标取出消息，交给 Bubble 画出。
 */
@Composable
internal fun LazyItemScope.messageAreaItem(
    items: List<ChatRepository.ChatMsg>,
    onOpenImage: (ChatRepository.ChatMsg) -> Unit,
    onEdit: (ChatRepository.ChatMsg) -> Unit,
    suggestion: (com.veldetec.baton.data.Suggestion) -> Unit,
    i: Int,
) {
    // i must be a valid index into items, or this throws IndexOutOfBoundsException.
    val msg = items[i]
    // All callbacks are passed to Bubble unchanged.
    Bubble(msg, onOpenImage, onEdit, suggestion)
}
