/*
 * Sends an "outside" acknowledgement for one pending routine item from a coroutine in the given
 * scope, then hands the scope and all the passed Compose states to reload.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 将待处理项标记为外部，然后刷新 */
internal fun ackOutsideItem(scope: CoroutineScope, item: RoutinePendingItem, container: AppContainer, loading: MutableState<Boolean>, err: MutableState<String>, jobs: MutableState<List<RoutineJob>>, pending: MutableState<List<RoutinePendingItem>>, recTasks: MutableState<List<JsonObject>>) {
    // The ack result is ignored, and a thrown failure is caught by runCatching, so the refresh
    // always follows the ack attempt, even when the ack call fails.
    scope.launch { runCatching { container.cloud.routineAck(item.id, "outside") }; reload(scope, container, err, jobs, pending, recTasks, loading) }
}
