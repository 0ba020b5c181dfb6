/*
 * Reloads one project's sessions via fetchSessions, then passes the same seen state to
 * markProjSeen for that project id, running the two in order.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.tasks.TaskSeen

internal suspend fun refreshProjectSessions(
    pid: String,
    c: AppContainer,
    sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    seen: MutableState<TaskSeen>,
) {
    fetchSessions(c, sessions, seen, pid)
    markProjSeen(c, seen, pid)
}
