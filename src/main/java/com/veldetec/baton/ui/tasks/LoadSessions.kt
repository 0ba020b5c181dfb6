/*
 * Loads agent sessions for one project by passing its id, with the shared sessions and seen state,
 * on to fetchSessions.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.core.tasks.TaskSeen

suspend fun loadSessions(
    project: ProjectDto,
    container: AppContainer,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    seen: MutableState<TaskSeen>,
) {
    // Only the project's id is read; no other project field reaches the fetch.
    fetchSessions(container, sessions, seen, project.id)
}
