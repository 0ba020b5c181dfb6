package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto

/** Load the sessions of a project into the map keyed by project id; failures are ignored. */
suspend fun loadProjectSessions(
    pid: String,
    container: AppContainer,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
) {
    // The map is replaced only after the fetch returns, so a failure keeps the old entry for pid.
    runCatching { sessions.value = sessions.value + (pid to container.stafd.projectSessions(pid)) }
}
