package com.veldetec.baton.ui.notes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.veldetec.baton.core.cloud.CloudNote

/**
 * Trash list: one [TrashRowCard] per note, keyed by [key]. The card's two
 * actions hand the note to [onRestore] and [onDestroy].
 */
internal fun LazyListScope.notesTrashItems(
    trashList: List<CloudNote>,
    key: (CloudNote) -> Any,
    onRestore: (CloudNote) -> Unit,
    onDestroy: (CloudNote) -> Unit,
) {
    // Keys must be unique in trashList; stable keys keep each card's state with its note as items
    // leave.
    items(trashList, key = key) { note ->
        TrashRowCard(note, { onRestore(note) }, { onDestroy(note) })
    }
}
