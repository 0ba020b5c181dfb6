/*
 * Starts appRootPrefJob as a child coroutine and suspends through join until that job completes.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.appRootLaunch(container: AppContainer) {
    launch { appRootPrefJob(container) }.join()
}
