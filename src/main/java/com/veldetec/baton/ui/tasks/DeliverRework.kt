package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/**
 * 把返工内容同步给 stafd 的工单；同步时抛出的异常只在顶栏提示，不中断当前会话。
 */
suspend fun deliverRework(
    c: AppContainer,
    ref: AgentSessionRef,
    rwork: String,
    barErr: MutableState<String?>,
) {
    // Any failure only sets the top-bar message; this call never throws to the caller.
    runCatching { c.stafd.reworkWorkorder(ref.sid, rwork) }
        .onFailure { barErr.value = "工单返工同步失败：" + it.message }
}
