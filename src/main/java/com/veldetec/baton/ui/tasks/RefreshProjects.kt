/*
 * Fetches projects, sorts them newest first and publishes either the list or an error text to
 * Compose states.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.ProjectDto

internal class RefreshProjects(
    private val container: AppContainer,
    private val projects: MutableState<List<ProjectDto>>,
    private val loadErr: MutableState<String>,
) {
    suspend operator fun invoke() {
        runCatching {
            val list = container.stafd.listProjects()
                .sortedWith(RefreshProjectsComparator())
            projects.value = list
            // These steps run only on success; a failure keeps the old list and stores the
            // exception message, or empty text when it is null.
            loadErr.value = ""
            HomeCache.loaded = true
        }.onFailure { e ->
            loadErr.value = e.message ?: ""
        }
    }
}
