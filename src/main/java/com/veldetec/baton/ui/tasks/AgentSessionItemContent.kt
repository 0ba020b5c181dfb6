/*
 * Draws one row of a lazy list. Called with the item scope and an index, it reads that entry and
 * builds or reuses the callbacks for opening images, peeking, editing input and answering. It then
 * hands them to EntryRow and adds a gap below. The class is itself the item-content function, so
 * it can be passed wherever a lazy list wants one per index. The mutable states come from the
 * caller, so the row and the caller share them.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef

import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState here belongs to the caller; only the callbacks below read or write them.
 */
class AgentSessionItemContent(
    private val items: List<UiEntry>,
    private val scope: CoroutineScope,
    private val c: AppContainer,
    private val ref: AgentSessionRef,
    private val focusManager: FocusManager,
    private val brainPick: MutableState<String>,
    private val viewer: MutableState<String>,
    private val input: MutableState<TextFieldValue>,
    private val editMode: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val pendingImgs: MutableState<List<String>>,
    private val phase: MutableState<String>,
    private val entries: MutableState<List<UiEntry>>,
    private val barErr: MutableState<String>,
    private val queue: MutableState<List<QueuedMsg>>,
    private val acc: MutableState<TaskAcc?>,
    private val accStale: MutableState<Boolean>,
    private val contractCriteria: MutableState<String>,
    private val taskThinking: MutableState<String>,
    private val brainSvcs: MutableState<List<CloudProvider>>,
    private val reworkPending: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // The index must come from the same list the lazy list counts; a stale or larger index
        // throws.
        val entry = items[i]
        // Tapping an image shows it in the viewer. With no keys, this keeps the viewer state it
        // first saw.
        val toggleViewer = remember { SetViewerAction(viewer) }
        // A new launcher is built only when scope, c or ref changes; viewer is not a key, so the
        // first viewer state stays captured.
        val onEntryAction = remember(scope, c, ref) { FetchViewerLauncher(scope, c, ref, viewer) }
        // With no keys, this keeps the input and editMode states from the first composition.
        val inputEdit = remember { InputEditor(input, editMode) }
        // Only these five values rebuild the handler; the other states it takes stay the ones seen
        // when it was last built.
        val onSend = remember(ref, focusManager, c, scope, brainPick) {
            AnswerHandler(
                sending, input, ref, focusManager, pendingImgs, phase, entries, barErr, queue,
                c, scope, acc, accStale, contractCriteria, brainPick, taskThinking, brainSvcs, reworkPending,
            )
        }
        EntryRow(
            entry,
            onOpenImage = toggleViewer,
            onPeek = onEntryAction,
            onEdit = inputEdit,
            onAnswer = onSend,
        )
        // Every row, the last included, ends with this 10 dp gap.
        Spacer(Modifier.size(10.dp))
    }
}
