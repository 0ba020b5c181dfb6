package com.veldetec.baton.ui.tasks

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/** 标记会话已落地；异常被 runCatching 包进结果，不往外抛。 */
internal suspend fun markLandedCatching(container: AppContainer, ref: AgentSessionRef): Result<Result<Unit>> =
    runCatching { container.stafd.markLanded(ref.sid) }
