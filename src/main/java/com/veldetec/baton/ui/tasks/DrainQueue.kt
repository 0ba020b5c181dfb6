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

private suspend fun drainQueue(
    c: AppContainer, ref: AgentSessionRef,
    queue: MutableState<List<QueuedMsg>>,
    focusManager: FocusManager, sendScope: CoroutineScope,
    sending: MutableState<Boolean>, barErr: MutableState<String?>,
    input: MutableState<TextFieldValue>, pendingImgs: MutableState<List<String>>,
    acc: MutableState<TaskAcc>, accStale: MutableState<Boolean>, entries: MutableState<List<UiEntry>>,
    brainPick: MutableState<String>, taskThinking: MutableState<String>,
    brainSvcs: MutableState<List<CloudProvider>>, reworkPending: MutableState<Boolean>,
) {
    // Reads the stored queue for the session, not the in-memory queue state.
    val list = c.taskQueue.load(ref.sid)
    // An empty stored queue returns without sending anything.
    val next = list.firstOrNull() ?: return
    // the stored queue keeps everything after the message being delivered now
    setQueue(ref, c, queue, list.drop(1))
    // Only one message goes out per call, and it has already left the stored queue before deliver
    // runs.
    deliver(
        ref, focusManager, sendScope, sending, barErr, input, pendingImgs, acc, accStale,
        entries, c, brainPick, taskThinking, brainSvcs, reworkPending, next.text, next.imgs,
    )
}
