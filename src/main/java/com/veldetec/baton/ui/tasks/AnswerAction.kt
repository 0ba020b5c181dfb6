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

/** passes the chosen answer on to answerWith */
private class AnswerAction(
    private val sending: MutableState<Boolean>,
    private val input: MutableState<TextFieldValue>,
    private val ref: AgentSessionRef,
    private val focusManager: FocusManager,
    private val pendingImgs: MutableState<List<String>>,
    private val phase: MutableState<String>,
    private val entries: MutableState<List<UiEntry>>,
    private val barErr: MutableState<String?>,
    private val queue: MutableState<List<QueuedMsg>>,
    private val c: AppContainer,
    private val scope: CoroutineScope,
    private val acc: MutableState<TaskAcc>,
    private val accStale: MutableState<Boolean>,
    private val brainPick: MutableState<String>,
    private val taskThinking: MutableState<String>,
    private val brainSvcs: MutableState<List<CloudProvider>>,
    private val reworkPending: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Packs the state answerWith needs so it can be handed out as a plain (String) -> Unit
     * callback.
     */
    override fun invoke(answer: String) {
        // Argument order must match answerWith exactly: sending, accStale and reworkPending share
        // one type, as do phase, brainPick and taskThinking, so a swap still compiles.
        answerWith(
            sending, input, ref, focusManager, pendingImgs, phase, entries, barErr, queue, c, scope,
            acc, accStale, brainPick, taskThinking, brainSvcs, reworkPending, answer,
        )
    }
}
