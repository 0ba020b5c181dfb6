/*
 * Acknowledges one pending routine item when invoked as a (Boolean) -> Unit callback. It launches
 * a coroutine, marks the item's id as busy, calls routineAck with the item's id and category, then
 * clears the busy id and calls reload with the shared states.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class AckRoutine(
    private val scope: CoroutineScope,
    private val item: RoutinePendingItem,
    private val container: AppContainer,
    private val busyIdState: MutableState<String>,
    private val errState: MutableState<String>,
    private val jobsState: MutableState<List<RoutineJob>>,
    private val pendingState: MutableState<List<RoutinePendingItem>>,
    private val recTasksState: MutableState<List<JsonObject>>,
    private val loadingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(done: Boolean) {
        scope.launch {
            busyIdState.value = item.id
            // Any exception from the acknowledgement is dropped, so the busy id is still cleared
            // and reload still runs.
            try { container.cloud.routineAck(item.id, item.category) } catch (e: Exception) {}
            busyIdState.value = ""
            reload(scope, container, errState, jobsState, pendingState, recTasksState, loadingState)
        }
    }
}
