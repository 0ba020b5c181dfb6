/*
 * Turns focus requests, arriving as note ids on a flow, into opening that note on the notes
 * screen. Each non-null id is looked up in the current note list and passed, with the screen's
 * state holders, to openNoteRow.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.NoteRow
import com.veldetec.baton.ui.app.Shell
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class NoteFocusCollector(
    private val notes: State<List<NoteRow>>,
    private val c: AppContainer,
    private val voiceMsgJob: MutableState<Job?>,
    private val voiceMsg: MutableState<String?>,
    private val privUnlocked: MutableState<Boolean>,
    private val histOpen: MutableState<Boolean>,
    private val previewing: MutableState<Boolean>,
    private val freshOpen: MutableState<Boolean>,
    private val openId: MutableState<String?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val id = value ?: return
        // The shared focus slot is cleared before the lookup, so a request for an id not in the
        // list, or for a private note, is still consumed and is not acted on again.
        Shell.noteFocus.value = null
        // Private notes are not opened from a focus request.
        val row = notes.value.find { it.id == id } ?: return
        if (row.private) return
        openNoteRow(c, voiceMsgJob, voiceMsg, privUnlocked, histOpen, notes, previewing, freshOpen, openId, id)
    }
}
