/*
 * Suspends until appRootLaunch, run in a fresh coroutine scope, has finished.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer

internal suspend fun appRootCoroutineScope(container: AppContainer) {
    kotlinx.coroutines.coroutineScope { appRootLaunch(container) }
}
