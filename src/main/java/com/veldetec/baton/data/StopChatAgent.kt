/*
 * Extends ChatRepository with a suspend call that passes sid straight to staffd.stopAgent.
 */
package com.veldetec.baton.data

internal suspend fun ChatRepository.stopChatAgent(sid: String) {
    staffd.stopAgent(sid)
}
