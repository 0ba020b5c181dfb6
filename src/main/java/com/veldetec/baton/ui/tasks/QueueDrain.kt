/*
 * Sends queued messages one at a time for the current agent session. It loads the stored queue for
 * ref.sid from container.taskQueue and takes its head. It saves the shortened list through
 * setQueue, then passes the head's text and images to deliver together with the captured UI state.
 * run is a suspend function, so callers must invoke it from a coroutine.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef
import kotlinx.coroutines.CoroutineScope

// Sends the first queued message (FIFO) and keeps the rest queued.
class QueueDrain(
    private val container: AppContainer,
    private val ref: AgentSessionRef,
    private val queue: MutableState<List<QueuedMsg>>,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val barErr: MutableState<String>,
    private val input: MutableState<TextFieldValue>,
    private val pendingImgs: MutableState<List<String>>,
    private val acc: MutableState<TaskAcc?>,
    private val accStale: MutableState<Boolean>,
    private val entries: MutableState<List<UiEntry>>,
    private val contractCriteria: MutableState<String>,
    private val brainPick: MutableState<String>,
    private val taskThinking: MutableState<String>,
    private val brainSvcs: MutableState<List<CloudProvider>>,
    private val reworkPending: MutableState<Boolean>
) {
    /**
     * An empty stored queue makes this a no-op, so calling it when nothing is queued is harmless.
     */
    suspend fun run() {
        // The list is read from the store keyed by ref.sid; the in-memory queue state is not
        // consulted here.
        val q = container.taskQueue.load(ref.sid)
        if (q.isNotEmpty()) {
            val next = q.first()
            // The remainder is saved before delivery starts, e.g. stored [a, b, c] becomes [b, c]
            // while a is being sent.
            setQueue(ref, container, queue, q.drop(1))
            // Only the head's text and imgs are passed on, after the UI state, in deliver's
            // positional order.
            deliver(
                ref, focusManager, scope,
                sending, barErr, input, pendingImgs,
                acc, accStale, entries, container,
                contractCriteria, brainPick, taskThinking, brainSvcs, reworkPending,
                next.text, next.imgs
            )
        }
    }
}
