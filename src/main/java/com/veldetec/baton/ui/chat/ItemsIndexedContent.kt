package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veldetec.baton.data.ChatRepository

/** 消息列表每一项的内容：按索引取出 ChatMsg，交给 Bubble 绘制。 */
class ItemsIndexedContent(
    private val items: List<Any?>,
    private val onOpenImage: (String) -> Unit,
    private val onEdit: (ChatRepository.ChatMsg) -> Unit,
    private val onSuggestion: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a ChatMsg; any other value or null makes this cast throw, and an
        // out-of-range i throws first.
        Bubble(
            items[i] as ChatRepository.ChatMsg,
            onOpenImage = onOpenImage,
            onEdit = onEdit,
            onSuggestion = onSuggestion
        )
    }
}
