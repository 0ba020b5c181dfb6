package com.veldetec.baton.ui.chat

import com.veldetec.baton.data.ChatRepository

/** contentType：所有消息不分类型，一律为 null。 */
internal fun messageAreaContentType(items: List<ChatRepository.ChatMsg>): (Int) -> Any? {
    // Every index yields null, so all messages share one content type.
    return { idx ->
        items[idx]
        null
    }
}
