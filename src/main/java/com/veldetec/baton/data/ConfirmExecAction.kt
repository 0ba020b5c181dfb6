package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

class ConfirmExecAction(
    private val chatMsg: ChatRepository.ChatMsg,
    private val execCard: ChatRepository.ExecCard,
    private val repository: ChatRepository,
    private val cardId: String,
    private val index: Int
) {
    suspend fun execute() {
        val res: ExecResult = try {
            repository.staffd.confirmExec(cardId)
        } catch (e: Throwable) {
            // Any Throwable becomes a failed result, which the card shows as its message.
            ExecResult(error = e.message ?: "没发出去")
        }

        val newMsg = if (res.ok) {
            // A null warn clears any earlier message on the card.
            chatMsg.copy(text = "邮件已发出。", exec = execCard.copy(status = "sent", message = res.warn))
        } else {
            // The status comes from the error text. The expired marker is checked first and maps
            // to "expired", the already-handled marker to "failed", and anything else keeps the
            // status.
            val expired = (res.error ?: "").contains("作废")
            val already = (res.error ?: "").contains("处理过")
            chatMsg.copy(exec = execCard.copy(
                status = when {
                    expired -> "expired"
                    already -> "failed"
                    else -> execCard.status
                },
                message = res.error ?: "没发出去"
            ))
        }

        repository.msgs.value = repository.msgs.value.toMutableList().also { it[index] = newMsg }
        repository.persist()
    }
}
