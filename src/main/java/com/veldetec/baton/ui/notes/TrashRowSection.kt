/*
 * Draws one trashed cloud note as a divider and a card whose restore and destroy actions go
 * through restoreTrash and purgeTrash.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.veldetec.baton.core.cloud.CloudNote
import com.veldetec.baton.data.NotesRepository
import com.veldetec.baton.ui.components.InsetDivider
import kotlinx.coroutines.CoroutineScope

private class TrashRowSection(
    private val n: CloudNote,
    private val scope: CoroutineScope,
    private val repo: NotesRepository,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        InsetDivider()
        // Keyed on scope, repo and the note, so the card receives the same lambdas across
        // recompositions until one of these changes.
        val restore: () -> Unit = remember(scope, repo, n) { { restoreTrash(scope, repo, n) } }
        val purge: () -> Unit = remember(scope, repo, n) { { purgeTrash(scope, repo, n) } }
        TrashRowCard(note = n, onRestore = restore, onDestroy = purge)
    }
}
