/*
 * Runs a full sync through the repository's syncAll and suspends until it returns.
 */
package com.veldetec.baton.ui.notes

import com.veldetec.baton.data.NotesRepository

internal suspend fun stopSync(repo: NotesRepository) {
    repo.syncAll()
}
