package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

internal suspend fun ChatRepository.cancelMonitorAndReport(
    m: ChatRepository.ChatMsg,
    card: ChatRepository.MonitorCard,
    cardId: String,
    idx: Int
) {
    // Thrown errors become a failed result, so one check covers both.
    val res = runCatching { staffd.cancelMonitor(cardId) }.getOrElse { e -> ExecResult(error = e.message ?: "没撤掉") }
    if (!res.ok) {
        // On failure the card is found again by id and only its error is set; nothing is
        // persisted.
        val i = msgs.value.indexOfFirst { it.monitor?.id == cardId }
        if (i >= 0) {
            val cur = msgs.value[i]
            msgs.value = msgs.value.toMutableList().also {
                it[i] = cur.copy(monitor = cur.monitor?.copy(error = res.error ?: "没撤掉"))
            }
        }
    } else {
        msgs.value = msgs.value.toMutableList().also {
            it[idx] = m.copy(text = "好，不建了。", monitor = card.copy(status = "cancelled"))
        }
        persist()
    }
}
