/*
 * Renders one pending routine item in a lazy list. It picks the item by index and shows it busy
 * when the shared busy id equals the item id. Its card gets a remembered AckRoutine handler that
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

internal class TimerPendingItem(private val items: List<RoutinePendingItem>, private val coroutineScope: CoroutineScope, private val appContainer: AppContainer, private val busyIdState: MutableState<String>, private val errState: MutableState<String>, private val jobsState: MutableState<List<RoutineJob>>, private val pendingState: MutableState<List<RoutinePendingItem>>, private val recTasksState: MutableState<List<JsonObject>>, private val loadingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the state through the delegate makes this item recompose whenever the busy id
        // changes.
        val busyId by busyIdState
        // An empty busy id never equals a non-empty item id, so no card is shown busy.
        val busy = busyId == item.id
        // The handler is rebuilt only when the scope, item or container change. Otherwise the
        // state holders captured first stay in use.
        val onClick = remember(coroutineScope, item, appContainer) { AckRoutine(coroutineScope, item, appContainer, busyIdState, errState, jobsState, pendingState, recTasksState, loadingState) }
        PendingCard(item, busy, onClick)
    }
}
