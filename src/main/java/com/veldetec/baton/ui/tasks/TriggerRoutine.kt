package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class TriggerRoutine(
    private val scope: CoroutineScope,
    private val job: RoutineJob,
    private val container: AppContainer,
    private val busyIdState: MutableState<String>,
    private val errState: MutableState<String>,
    private val jobsState: MutableState<List<RoutineJob>>,
    private val pendingState: MutableState<List<RoutinePendingItem>>,
    private val recTasksState: MutableState<List<JsonObject>>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the trigger and the reload run later in scope.
        scope.launch {
            // The busy id marks this job as in progress until the trigger call returns, whether
            // the call succeeds or fails.
            busyIdState.value = job.id
            // The outcome goes to errState; the busy id is cleared before reload, so the job stops
            // showing as busy even if the reload fails.
            triggerRoutineJob(container, job, errState, busyIdState)
            reload(scope, container, errState, jobsState, pendingState, recTasksState, loadingState)
        }
    }
}
