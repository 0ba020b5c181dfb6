package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

class CancelMonitorAction(
    private val chatMsg: ChatRepository.ChatMsg,
    private val monitorCard: ChatRepository.MonitorCard,
    private val repository: ChatRepository,
    private val cardId: String,
    private val index: Int
) {
    suspend fun execute() {
        val res = try {
            repository.staffd.cancelMonitor(cardId)
        } catch (e: Throwable) {
            // Any Throwable becomes a failed result here, so the card gets an error message
            // instead of the call throwing.
            ExecResult(error = e.message ?: "没撤掉")
        }

        if (!res.ok) {
            // Put the error on whichever message currently holds this card.
            val i = repository.msgs.value.indexOfFirst { it.monitor?.id == cardId }
            // If no message holds this card any more, the error is dropped and nothing changes.
            if (i >= 0) {
                val msg = repository.msgs.value[i]
                repository.msgs.value = repository.msgs.value.toMutableList().also {
                    it[i] = msg.copy(monitor = msg.monitor?.copy(error = res.error ?: "没撤掉"))
                }
            }
            return
        }

        // Success writes at the index captured at construction, from the snapshot message; only
        // this path persists.
        repository.msgs.value = repository.msgs.value.toMutableList().also {
            it[index] = chatMsg.copy(
                text = "好，不建了。",
                monitor = monitorCard.copy(status = "cancelled")
            )
        }
        repository.persist()
    }
}
