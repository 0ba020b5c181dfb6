/*
 * Confirms an exec card through staffd, then rewrites the chat message holding that card with the
 * outcome and persists the message list.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

internal suspend fun ChatRepository.confirmExecAndReport(
    m: ChatRepository.ChatMsg,
    card: ChatRepository.ExecCard,
    cardId: String
) {
    // Any failure from confirmExec becomes an ExecResult carrying only an error text, so the card
    // below is updated instead of the exception escaping.
    val res = runCatching { staffd.confirmExec(cardId) }.getOrElse { e -> ExecResult(error = e.message ?: "没发出去") }
    // Look the card up again by id, since the list may have changed during the suspended call.
    val j = msgs.value.indexOfFirst { it.exec?.id == cardId }
    if (j < 0) return
    msgs.value = msgs.value.toMutableList().also {
        // The replacement is built from m and card as captured before the call, so any later edits
        // to that message are overwritten.
        it[j] = if (res.ok)
            m.copy(text = "邮件已发出。", exec = card.copy(status = "sent", note = res.warn))
        else {
            // An error matching neither phrase keeps the card's current status and only records
            // the error as its note.
            val st = res.error.orEmpty().let {
                when {
                    it.contains("作废") -> "expired"
                    it.contains("处理过") -> "failed"
                    else -> card.status
                }
            }
            m.copy(exec = card.copy(status = st, note = res.error ?: "没发出去"))
        }
    }
    persist()
}
