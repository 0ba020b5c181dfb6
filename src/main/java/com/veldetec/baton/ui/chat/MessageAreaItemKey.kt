package com.veldetec.baton.ui.chat

import com.veldetec.baton.data.ChatRepository

/**
 * 是何时使用：MessageArea 给每条消息算 key 时。
 * 干什么：按下标取出消息，连同下标交给 key 计算。
 */
internal fun messageAreaItemKey(
    key: (Int, ChatRepository.ChatMsg) -> Any,
    items: List<ChatRepository.ChatMsg>,
): (Int) -> Any {
    // idx must be within items, or indexing throws.
    return { idx -> key(idx, items[idx]) }
}
