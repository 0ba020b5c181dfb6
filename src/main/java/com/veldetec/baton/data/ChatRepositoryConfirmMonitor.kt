package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

internal suspend fun ChatRepository.confirmMonitorAndReport(
    m: ChatRepository.ChatMsg,
    card: ChatRepository.MonitorCard,
    cardId: String,
    idx: Int
) {
    val res = runCatching { staffd.confirmMonitor(cardId) }.getOrElse { e -> ExecResult(error = e.message ?: "没上线") }
    msgs.value = msgs.value.toMutableList().also {
        it[idx] = if (res.ok)
            m.copy(text = "已上线，开始盯了。", monitor = card.copy(status = "active"))
        else {
            // Same text rules as exec cards, except that 处理过 maps to cancelled here. On any
            // failure the message text stays unchanged.
            val st = res.error.orEmpty().let {
                when {
                    it.contains("作废") -> "expired"
                    it.contains("处理过") -> "cancelled"
                    else -> card.status
                }
            }
            m.copy(monitor = card.copy(status = st, error = res.error ?: "没上线"))
        }
    }
    persist()
}
