/*
 * Marks one pending routine item as "holding" through the cloud client inside a coroutine launched
 * on the given scope, then calls reload with the same Compose states.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob
import com.veldetec.baton.core.cloud.RoutinePendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 将待处理项标记为持有，然后刷新 */
internal fun ackHeldItem(scope: CoroutineScope, item: RoutinePendingItem, container: AppContainer, loading: MutableState<Boolean>, err: MutableState<String>, jobs: MutableState<List<RoutineJob>>, pending: MutableState<List<RoutinePendingItem>>, recTasks: MutableState<List<JsonObject>>) {
    // runCatching discards any failure from routineAck, so reload still runs whether or not the
    // ack succeeded, and the ack's own error is never written to err here.
    scope.launch { runCatching { container.cloud.routineAck(item.id, "holding") }; reload(scope, container, err, jobs, pending, recTasks, loading) }
}
