/*
 * Loads the project list into taskProjects, then fills projSessions by fetching each project's
 * sessions one after another. If the project list fails, it becomes empty, so the session map is
 * empty too.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.ProjectDto

internal suspend fun searchLayerJobs(
    container: AppContainer,
    taskProjects: androidx.compose.runtime.MutableState<List<ProjectDto>>,
    projSessions: androidx.compose.runtime.MutableState<Map<String, List<AgentSessionDto>>>,
) {
    // Projects are published before the session loop starts. If two projects share an id,
    // associate keeps the list fetched last.
    taskProjects.value = try {
        container.stafd.listProjects()
    } catch (_: Exception) { emptyList() }
    // Sessions per project; a project whose fetch fails maps to an empty list.
    projSessions.value = taskProjects.value.associate { p ->
        p.id to (try { container.stafd.projectSessions(p.id) } catch (_: Exception) { emptyList() })
    }
}
