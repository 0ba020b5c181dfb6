/*
 * Replaces sessions with up to 100 chat sessions from stafd as SessionMeta. Missing goal or state
 * becomes an empty string, and a missing timestamp becomes 0.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.ChatRepository

internal suspend fun searchLayerSessions(
    container: AppContainer,
    sessions: androidx.compose.runtime.MutableState<List<ChatRepository.SessionMeta>>,
) {
    // take(100) runs before map, so only those entries are converted. A null id throws and empties
    // the whole list through the catch.
    sessions.value = try {
        container.stafd.listChatSessions().take(100).map { dto ->
            ChatRepository.SessionMeta(
                id = dto.id!!,
                goal = dto.goal.orEmpty(),
                state = dto.state.orEmpty(),
                updatedAt = dto.updated_at ?: 0L,
                createdAt = dto.created_at ?: 0L,
            )
        }
    } catch (_: Exception) { emptyList() }
}
