/*
 * Cancels an execution through staffd and records the outcome on the chat message holding its
 * card, replacing msgs with a new list.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.ExecResult
import kotlinx.coroutines.CoroutineScope

/** cancels the execution behind a card */
internal suspend fun CoroutineScope.cancelExecution(repository: ChatRepository, m: ChatRepository.ChatMsg, card: ChatRepository.ExecCard, cardId: String, idx: Int) {
    // Ask staffd to cancel. The card is marked cancelled only if that worked;
    // otherwise the reported error is shown on the card.
    val r = runCatching { repository.staffd.cancelExec(cardId) }.getOrElse { e -> ExecResult(error = e.message ?: "没撤掉") }
    if (!r.ok) {
        // The card is found again by id because the list may have changed while cancelExec was
        // suspended.
        val i2 = repository.msgs.value.indexOfFirst { it.exec?.id == cardId }
        if (i2 >= 0) repository.msgs.value[i2].also { prev ->
            repository.msgs.value = repository.msgs.value.toMutableList().also { it[i2] = prev.copy(exec = prev.exec?.copy(error = r.error ?: "没撤掉")) }
        }
    } else {
        repository.msgs.value = repository.msgs.value.toMutableList().also { it[idx] = m.copy(text = "好，不发了。", exec = card.copy(status = "cancelled")) }
        // Only the success path persists; an error note stays in memory.
        repository.persist()
    }
}
