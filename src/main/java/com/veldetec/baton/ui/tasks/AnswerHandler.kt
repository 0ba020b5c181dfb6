/*
 * Wraps a large set of Compose state holders, the app container, a coroutine scope, the agent
 * session reference and the focus manager as a single callable (String) -> Unit. It can then be
 * handed to UI code as a plain text callback. Each call forwards every captured value, unchanged
 * and together with the typed text, to answerWith, so the handler keeps no state of its own beyond
 * those references.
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

// Reply to an agent question, handled by answerWith.
class AnswerHandler(
    private val sending: MutableState<Boolean>,
    private val input: MutableState<TextFieldValue>,
    private val ref: AgentSessionRef,
    private val focusManager: FocusManager,
    private val pendingImgs: MutableState<List<String>>,
    private val phase: MutableState<String>,
    private val entries: MutableState<List<UiEntry>>,
    private val barErr: MutableState<String>,
    private val queue: MutableState<List<QueuedMsg>>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val acc: MutableState<TaskAcc?>,
    private val accStale: MutableState<Boolean>,
    private val contractCriteria: MutableState<String>,
    private val brainPick: MutableState<String>,
    private val taskThinking: MutableState<String>,
    private val brainSvcs: MutableState<List<CloudProvider>>,
    private val reworkPending: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Runs when the handler is called as a function, e.g. handler("yes") passes "yes" as text.
     */
    override fun invoke(text: String) {
        // Arguments are positional, and several share a type (MutableState<Boolean> or
        // MutableState<String>), so a swapped position still compiles but wires the wrong state.
        answerWith(
            sending, input, ref, focusManager,
            pendingImgs, phase, entries, barErr, queue,
            container, scope,
            acc, accStale, contractCriteria, brainPick, taskThinking,
            brainSvcs, reworkPending,
            text
        )
    }
}
