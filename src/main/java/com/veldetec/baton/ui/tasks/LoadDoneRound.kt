/*
 * Copies the matching session's tool count and its conclusive and landed flags into caller-owned
 * state, and any failure comes back as a failed Result.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

internal suspend fun loadDoneRound(
    container: AppContainer, ref: AgentSessionRef,
    doneRoundTools: MutableState<Long>, doneRoundConclusive: MutableState<Boolean?>,
    doneRoundLanded: MutableState<Boolean?>
): Result<Unit> = runCatching {
    val dto = container.stafd.projectSessions(ref.projectId).firstOrNull { it.id == ref.sid }
    // A null or zero tool count leaves the current value unchanged.
    if (dto != null && (dto.tools ?: 0L) > 0L) doneRoundTools.value = dto.tools!!
    // The flags are set only while they are still null, so values already present are kept.
    if (dto != null && doneRoundConclusive.value == null) doneRoundConclusive.value = dto.conclusive
    if (dto != null && doneRoundLanded.value == null) doneRoundLanded.value = dto.landed
}
