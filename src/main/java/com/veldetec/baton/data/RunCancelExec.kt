package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult

/**
 * ✕ 取消:调 staffd.cancelExec。
 * 调用抛异常时按失败处理,错误信息取异常 message(没有就用「没撤掉」)。
 * 取消成功 → 卡片状态改为 cancelled,文字改成「好，不发了。」,并 persist。
 * 取消失败 → 卡片补 error。
 */
suspend fun ChatRepository.runCancelExec(m: ChatRepository.ChatMsg, card: ChatRepository.ExecCard, cardId: String) {
    val r = runCatching { staffd.cancelExec(cardId) }.getOrElse { ExecResult(false, error = it.message ?: "没撤掉") }
    if (!r.ok) {
        // Look the card up again by id, since the list may have changed during the suspended
        // cancel call.
        val j = msgs.value.indexOfFirst { it.exec?.id == cardId }
        if (j >= 0) msgs.value = msgs.value.toMutableList().also {
            it[j] = msgs.value[j].copy(exec = msgs.value[j].exec?.copy(note = r.error ?: "没撤掉"))
        }
        return
    }
    // 成功:卡片标为 cancelled,替换原消息。
    val user = m.copy(text = "好，不发了。", exec = card.copy(status = "cancelled"))
    // Look the card up again by id, since the list may have changed during the suspended call.
    val j = msgs.value.indexOfFirst { it.exec?.id == cardId }
    if (j < 0) return
    val next = msgs.value.toMutableList().also { it[j] = user }
    msgs.value = next
    persist()
}
