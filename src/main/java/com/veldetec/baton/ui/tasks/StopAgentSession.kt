package com.veldetec.baton.ui.tasks

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/** Asks staffd to stop the agent session referenced by [ref]. */
internal suspend fun stopAgentSession(c: AppContainer, ref: AgentSessionRef) {
    // Only the sid is passed; any error from stopAgent reaches the caller.
    c.stafd.stopAgent(ref.sid)
}
