package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row for index i of items. All session state is held in shared MutableState objects,
 * so changes made here are seen by every row.
 */
class AgentSessionItemContent(
    private val items: List<UiEntry>,
    private val scope: CoroutineScope,
    private val c: AppContainer,
    private val ref: AgentSessionRef,
    private val focusManager: FocusManager,
    private val brainPick: MutableState<String?>,
    private val viewer: MutableState<UiEntry?>,
    private val input: MutableState<String>,
    private val editMode: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val pendingImgs: MutableState<List<String>>,
    private val phase: MutableState<String>,
    private val entries: MutableState<List<UiEntry>>,
    private val barErr: MutableState<String?>,
    private val queue: MutableState<List<String>>,
    private val acc: MutableState<MutableMap<String, Float>>,
    private val accStale: MutableState<Set<String>>,
    private val taskThinking: MutableState<Boolean>,
    private val brainSvcs: MutableState<List<String>>,
    private val reworkPending: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val entry = items[i]
        // Tapping the entry already open closes the viewer, and tapping any other entry replaces
        // it. With no keys, this keeps the viewer state it first saw.
        val toggleViewer = remember { { e: UiEntry? -> if (viewer.value == e) viewer.value = null else viewer.value = e } }
        val onEntryAction = remember(scope, c, ref) { entryAction(scope, c, ref, viewer) }
        // This has no keys, so it keeps the first input and editMode objects; swapping those
        // objects won't rebuild it.
        val inputEdit = remember { { text: String -> input.value = text; editMode.value = true } }
        // This is rebuilt only when these five keys change; the other states stay as first
        // captured.
        val onSend = remember(ref, focusManager, c, scope, brainPick) {
            val sendAll = { text: String ->
                sendEntry(
                    text,
                    sending = sending,
                    input = input,
                    ref = ref,
                    focusManager = focusManager,
                    pendingImgs = pendingImgs,
                    phase = phase,
                    entries = entries,
                    barErr = barErr,
                    queue = queue,
                    c = c,
                    scope = scope,
                    acc = acc,
                    accStale = accStale,
                    brainPick = brainPick,
                    taskThinking = taskThinking,
                    brainSvcs = brainSvcs,
                    reworkPending = reworkPending,
                )
                Unit
            }
            sendAll
        }
        EntryRow(
            entry,
            toggleViewer,
            onEntryAction,
            inputEdit,
            onSend,
        )
        // A fixed 10dp gap follows every row, including the last.
        Spacer(Modifier.size(10.dp))
    }
}
