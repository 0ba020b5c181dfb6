/*
 * Runs one TaskWatch scan; runCatching captures anything it throws, and the result is dropped.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.notify.TaskWatch

internal suspend fun mainShellScanOnce(container: AppContainer) {
    runCatching { TaskWatch.scanOnce(container) }
}
