package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/**
 * Clears busy on both success and failure results, so the flag does not stay set after either.
 */
private suspend fun saveRecurring(
    c: AppContainer, ref: AgentSessionRef,
    recurringSaved: MutableState<Boolean>, barErr: MutableState<String>,
    recurringBusy: MutableState<Boolean>,
) {
    c.stafd.recurringFromSession(ref.sid, 604_800L)
        .onSuccess { recurringSaved.value = true }
        .onFailure { barErr.value = "转周期没成功：${it.message}" }
    recurringBusy.value = false
}
