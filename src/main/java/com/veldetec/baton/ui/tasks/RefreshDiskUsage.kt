/*
 * Loads cloud disk usage from container.stafd into a Compose state holding a nullable pair of
 * longs.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer

internal class RefreshDiskUsage(
    private val container: AppContainer,
    private val diskUsage: MutableState<Pair<Long, Long>?>,
) {
    suspend operator fun invoke() {
        // On failure nothing is written, so the state keeps its earlier value.
        runCatching {
            diskUsage.value = container.stafd.cloudDiskUsage()
        }
    }
}
