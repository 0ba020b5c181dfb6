/*
 * Loads homenodeMy from container.stafd into a nullable Compose state, replacing it on each
 * successful invoke.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.HomeNodeMy

internal class RefreshFsMy(
    private val container: AppContainer,
    private val fsMy: MutableState<HomeNodeMy?>,
) {
    suspend operator fun invoke() {
        // A failed call is dropped, leaving the last value, or null, in place.
        runCatching {
            fsMy.value = container.stafd.homenodeMy()
        }
    }
}
