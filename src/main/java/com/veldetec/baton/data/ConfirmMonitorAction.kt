package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

class ConfirmMonitorAction(
    private val chatMsg: ChatRepository.ChatMsg,
    private val monitorCard: ChatRepository.MonitorCard,
    private val repository: ChatRepository,
    private val cardId: String,
    private val index: Int
) {
    suspend fun execute() {
        val res = try {
            repository.staffd.confirmMonitor(cardId)
        } catch (e: Throwable) {
            // Any Throwable becomes a failed result shown as the card's error.
            ExecResult(error = e.message ?: "没上线")
        }

        val newMsg = if (res.ok) {
            chatMsg.copy(
                text = "已上线，开始盯了。",
                monitor = monitorCard.copy(status = "active")
            )
        } else {
            // Same text matching as exec confirm, except an already-handled card becomes
            // "cancelled". Expired wins if both markers appear.
            val expired = (res.error ?: "").contains("作废")
            val already = (res.error ?: "").contains("处理过")
            chatMsg.copy(monitor = monitorCard.copy(
                status = when {
                    expired -> "expired"
                    already -> "cancelled"
                    else -> monitorCard.status
                },
                error = res.error ?: "没上线"
            ))
        }

        // Both outcomes overwrite the captured index and are persisted.
        repository.msgs.value = repository.msgs.value.toMutableList().also { it[index] = newMsg }
        repository.persist()
    }
}
