/*
 * Wraps a tap on a note row as a no-argument function that opens that note. It captures the row,
 * the app container and every piece of screen state that openNoteRow reads or writes, so callers
 * can pass it where a plain () -> Unit is expected.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.NoteRow

import kotlinx.coroutines.Job

private class OpenNoteAction(
    private val n: NoteRow,
    private val c: AppContainer,
    private val voiceMsgJob: MutableState<Job?>,
    private val voiceMsg: MutableState<String?>,
    private val privUnlocked: MutableState<Boolean>,
    private val histOpen: MutableState<Boolean>,
    private val notes: State<List<NoteRow>>,
    private val previewing: MutableState<Boolean>,
    private val freshOpen: MutableState<Boolean>,
    private val openId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only the row's id is passed on. The note is looked up again from the shared state rather
        // than from the captured row.
        openNoteRow(c, voiceMsgJob, voiceMsg, privUnlocked, histOpen,
            notes, previewing, freshOpen, openId, n.id)
    }
}
