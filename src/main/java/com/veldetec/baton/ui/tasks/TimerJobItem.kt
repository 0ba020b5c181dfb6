/*
 * Renders one routine job row of a lazy list. It picks the job by index and shows it busy when the
 * shared busy id equals the job id. Its card gets a remembered TriggerRoutine click handler that
 * receives every shared screen state.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class TimerJobItem(private val items: List<RoutineJob>, private val coroutineScope: CoroutineScope, private val appContainer: AppContainer, private val busyIdState: MutableState<String>, private val errState: MutableState<String>, private val jobsState: MutableState<List<RoutineJob>>, private val pendingState: MutableState<List<RoutinePendingItem>>, private val recTasksState: MutableState<List<JsonObject>>, private val loadingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index]
        // Reading the state through the delegate makes this row recompose whenever the busy id
        // changes.
        val busyId by busyIdState
        val busy = busyId == job.id
        // The handler is rebuilt only when the scope, job or container change. Otherwise the state
        // holders captured first stay in use.
        val onClick = remember(coroutineScope, job, appContainer) { TriggerRoutine(coroutineScope, job, appContainer, busyIdState, errState, jobsState, pendingState, recTasksState, loadingState) }
        TimerJobCard(job, busy, onClick)
    }
}
