package com.veldetec.baton.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.NoteRow
import com.veldetec.baton.ui.app.Shell

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the note named by each focus request, using the same state holders as a tap on its row.
 */
private class NoteOpenCollector(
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
    override suspend fun emit(id: String?) {
        if (id == null) return
        // Consume the focus request so it is handled only once.
        Shell.noteFocus.value = null
        // Unknown ids are dropped; the request was already cleared above, so it is not retried.
        val note = notes.value.firstOrNull { it.id == id } ?: return
        if (note.private) {
            // Private notes are not opened from a focus request.
            return
        }
        openNoteRow(c, voiceMsgJob, voiceMsg, privUnlocked, histOpen,
            notes, previewing, freshOpen, openId, id)
    }
}
