package com.veldetec.baton.ui.notes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.veldetec.baton.data.NoteRow

/** Notes list: one [NoteRowCard] per row, keyed by [key]; a tap hands the row to [onRowClick]. */
internal fun LazyListScope.notesRowItems(
    notesList: List<NoteRow>,
    key: (NoteRow) -> Any,
    onRowClick: (NoteRow) -> Unit,
) {
    // Keys must be unique across notesList; Compose throws when two rows share a key.
    items(notesList, key = key) { row ->
        NoteRowCard(row, { onRowClick(row) })
    }
}
