/*
 * Makes the same single call as appRootPrefJob, refreshing the notes preference through
 * container.cloud.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer

internal suspend fun mainShellRefreshNotes(container: AppContainer) {
    container.cloud.refreshNotesPref()
}
