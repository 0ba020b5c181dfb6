package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

private suspend fun deliverRework(
    c: AppContainer,
    ref: AgentSessionRef,
    rwork: String,
    barErr: MutableState<String>,
) {
    // getOrThrow sends failed results and thrown exceptions through one error path.
    runCatching { c.stafd.reworkWorkorder(ref.sid, rwork).getOrThrow() }
        .onFailure { barErr.value = "工单返工同步失败：${it.message}" }
}
