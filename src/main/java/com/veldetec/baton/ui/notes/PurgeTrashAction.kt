/*
 * Wraps permanently deleting one trashed note as a no-argument function that calls purgeTrash in
 * the given scope.
 */
package com.veldetec.baton.ui.notes

import com.veldetec.baton.core.cloud.CloudNote
import com.veldetec.baton.data.NotesRepository

import kotlinx.coroutines.CoroutineScope

private class PurgeTrashAction(
    private val n: CloudNote,
    private val scope: CoroutineScope,
    private val repo: NotesRepository,
) : () -> Unit {
    override fun invoke() {
        purgeTrash(scope, repo, n)
    }
}
