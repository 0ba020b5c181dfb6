/*
 * Asks the container's cloud component to refresh the notes preference.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer

internal suspend fun appRootPrefJob(container: AppContainer) {
    container.cloud.refreshNotesPref()
}
