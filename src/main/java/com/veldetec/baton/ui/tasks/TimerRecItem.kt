/*
 * Renders one row of a lazy list whose items are raw JSON objects. It picks the object by index
 * and compares the shared busy id with the object's id field. Its card gets a remembered
 * RecCardAction handler carrying the shared screen states.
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

/**
 * Unlike the job and pending rows, the busy id and error states here hold nullable strings.
 */
internal class TimerRecItem(private val items: List<JsonObject>, private val coroutineScope: CoroutineScope, private val appContainer: AppContainer, private val busyIdState: MutableState<String?>, private val errState: MutableState<String?>, private val jobsState: MutableState<List<RoutineJob>>, private val pendingState: MutableState<List<RoutinePendingItem>>, private val recTasksState: MutableState<List<JsonObject>>, private val loadingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val busyId by busyIdState
        // The id comes from the object's id field through strOf, because the row has no typed id
        // property.
        val busy = busyId == strOf(item, "id")
        val onClick = remember(coroutineScope, item, appContainer) { RecCardAction(coroutineScope, item, appContainer, busyIdState, errState, jobsState, pendingState, recTasksState, loadingState) }
        RecCard(item, busy, onClick)
    }
}
