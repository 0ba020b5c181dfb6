/*
 * Flips a recurring task's enabled flag on click: marks the task busy, runs the update in the
 * given scope, records any failure message in err, then clears the busy mark and reloads the list.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class ToggleRecurringClick(
    private val c: AppContainer,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String>,
    private val id: String,
    private val enabled: Boolean,
    private val err: MutableState<String>,
    private val tasks: MutableState<List<JsonObject>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The busy mark is cleared and reload runs even when the update fails, because onFailure only
     * records the message.
     */
    override fun invoke() { busyId.value = id; scope.launch { c.stafd.recurringSetEnabled(id, !enabled).onFailure { err.value = it.message ?: "没成功" }; busyId.value = ""; reload(scope, c, err, tasks, loading) } }
}
