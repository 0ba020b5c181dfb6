package com.veldetec.baton.ui.notes

import com.veldetec.baton.data.NotesRepository

/**
 * Suspends until the repository has synced every note, so it must be called from a coroutine.
 */
private class NotesStopSync(private val repo: NotesRepository) {
    suspend operator fun invoke() {
        repo.syncAll()
    }
}
