/*
 * Draws one note in the notes list as a divider followed by a card that opens the note when
 * clicked. The class holds the row's note and the screen's shared state holders. Its ColumnScope
 * invoke operator hands them all to openNoteRow, the same open path that focus requests use.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.NoteRow
import com.veldetec.baton.ui.components.InsetDivider
import kotlinx.coroutines.Job

private class NoteRowSection(
    private val note: NoteRow,
    private val c: AppContainer,
    private val notes: State<List<NoteRow>>,
    private val previewing: MutableState<Boolean>,
    private val openId: MutableState<String?>,
    private val voiceMsgJob: MutableState<Job?>,
    private val voiceMsg: MutableState<String?>,
    private val privUnlocked: MutableState<Boolean>,
    private val histOpen: MutableState<Boolean>,
    private val freshOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        InsetDivider()
        // The lambda is rebuilt only when c, notes, previewing, openId or note change.
        // voiceMsgJob, voiceMsg, privUnlocked, histOpen and freshOpen are not keys, so a kept
        // lambda holds the holders it was built with.
        val open: () -> Unit = remember(c, notes, previewing, openId, note) {
            {
                openNoteRow(
                    c = c,
                    jobSlot = voiceMsgJob,
                    msgSlot = voiceMsg,
                    privUnlockedSlot = privUnlocked,
                    histOpenSlot = histOpen,
                    notes = notes,
                    previewing = previewing,
                    freshOpenSlot = freshOpen,
                    openIdSlot = openId,
                    id = note.id,
                )
            }
        }
        NoteRowCard(row = note, onClick = open)
    }
}
