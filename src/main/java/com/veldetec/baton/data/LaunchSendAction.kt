/*
 * Starts a chat session remotely from text, context, optional image, inbox tag and thinking flag,
 * then adopts the returned id, persists and opens a stream. Failures in either phase go to
 * sendFailed with the text.
 */
package com.veldetec.baton.data

class LaunchSendAction(
    private val repository: ChatRepository,
    private val text: String,
    private val context: String,
    private val image: String
) {
    suspend fun execute() {
        val id: String = try {
            repository.staffd.createChatSession(
                text,
                context,
                image.ifEmpty { null },
                repository.inboxTag.value,
                repository.thinking.value
            )
        } catch (e: Exception) {
            repository.sendFailed(text, e)
            return
        }

        try {
            // Keep an existing session, and skip if the chat has no messages.
            if (repository.sid.isNotEmpty() || repository.msgs.value.isEmpty()) return
            repository.sid = id
            repository.persist()
            repository.openStream()
        } catch (e: Exception) {
            repository.sendFailed(text, e)
        }
    }
}
