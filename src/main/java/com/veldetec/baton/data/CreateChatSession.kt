package com.veldetec.baton.data

internal suspend fun ChatRepository.createChatSession(text: String, context: String, img: String) {
    try {
        // An empty img is passed as null.
        val session = staffd.createChatSession(text, context, img.ifEmpty { null }, thinking.value)
        // Keep an existing session, and drop the new one if the chat was cleared meanwhile
        if (sid.isNotEmpty() || msgs.value.isEmpty()) return
        sid = session
        persist()
        openStream()
    } catch (e: Exception) {
        // Persist and stream failures also report the text as failed.
        sendFailed(text, e)
    }
}
