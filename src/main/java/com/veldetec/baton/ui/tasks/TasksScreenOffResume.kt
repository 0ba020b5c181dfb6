/*
 * Bundles a coroutine scope, the container and nine Compose states so the Tasks screen can start
 * its full refresh with a bare invoke() call. Nothing is stored or changed here; each call
 * forwards the same references to refreshAll.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.HomeNodeMy
import com.veldetec.baton.core.staffd.ProjectDto
import com.veldetec.baton.core.tasks.TaskSeen
import com.veldetec.baton.core.tasks.TaskTpl
import kotlinx.coroutines.CoroutineScope

// Tasks 屏恢复时的刷新：invoke 内调 refreshAll，一并传入它的全部依赖。
internal class TasksScreenOffResume(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val diskUsage: MutableState<Pair<Long, Long>?>,
    private val fsMy: MutableState<HomeNodeMy?>,
    private val projects: MutableState<List<ProjectDto>>,
    private val loadErr: MutableState<String>,
    private val projectShow: MutableState<Int>,
    private val expanded: MutableState<String?>,
    private val sessions: MutableState<Map<String, List<AgentSessionDto>>>,
    private val seen: MutableState<TaskSeen>,
    private val tpls: MutableState<List<TaskTpl>>,
) {
    /**
     * Suspends until refreshAll returns; because the MutableState objects themselves are passed,
     * anything refreshAll writes lands in the same states the screen reads.
     */
    suspend operator fun invoke() {
        // Argument order must match refreshAll.
        refreshAll(
            scope, container, diskUsage, fsMy, projects, loadErr, projectShow,
            expanded, sessions, seen, tpls,
        )
    }
}
