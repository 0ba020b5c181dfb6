package com.veldetec.baton.ui.tasks

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/**
 * The outer Result catches a thrown exception; the inner one is markLanded's own outcome.
 */
internal suspend fun markAgentSessionLanded(container: AppContainer, ref: AgentSessionRef): Result<Result<Unit>> = runCatching { container.stafd.markLanded(ref.sid) }
