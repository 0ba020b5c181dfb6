/*
 * Fills a Compose state with the cloud subscription list, or with an empty list when fetching
 * fails.
 */
package com.veldetec.baton.ui.app

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudSubscription

internal suspend fun loadSearchSubscriptions(
    container: AppContainer,
    subs: MutableState<List<CloudSubscription>>,
) {
    subs.value = try {
        container.cloud.listSubscriptions()
    } catch (_: Exception) {
        // Any exception still overwrites the state, clearing earlier entries instead of
        // propagating.
        emptyList()  // 失败 → 静默空
    }
}
