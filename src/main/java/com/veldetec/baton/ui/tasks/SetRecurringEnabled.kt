/*
 * Toggles a recurring task's enabled flag when invoked as a () -> Unit callback. It launches a
 * coroutine, marks the task's id as busy, and calls recurringSetEnabled with the negated flag read
 * through strOf. On success it calls reload with the shared states; on failure it only clears the
 * busy id.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private class SetRecurringEnabled(
    private val scope: CoroutineScope,
    private val task: JsonObject,
    private val container: AppContainer,
    private val busyIdState: MutableState<String>,
    private val errState: MutableState<String>,
    private val jobsState: MutableState<List<RoutineJob>>,
    private val pendingState: MutableState<List<RoutinePendingItem>>,
    private val recTasksState: MutableState<List<JsonObject>>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The flag is compared as a string, so any value other than "true" sends true.
            busyIdState.value = strOf(task, "id")
            // Flip the task's current enabled flag.
            container.stafd.recurringSetEnabled(strOf(task, "id"), strOf(task, "enabled") != "true")
                .onSuccess { reload(scope, container, errState, jobsState, pendingState, recTasksState, loadingState) }
                .onFailure { busyIdState.value = "" }
        }
    }
}
