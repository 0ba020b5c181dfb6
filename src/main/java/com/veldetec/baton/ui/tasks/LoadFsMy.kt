/*
 * Fetches the home node via container.stafd.homenodeMy into fsMy, keeping fsRefreshing true while
 * the suspend call runs.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.HomeNodeMy

// 我的电脑：加载（刷新 spinner 控 + try/finally 关）。
internal class LoadFsMy(
    private val container: AppContainer,
    private val fsRefreshing: MutableState<Boolean>,
    private val fsMy: MutableState<HomeNodeMy?>,
) {
    suspend operator fun invoke() {
        fsRefreshing.value = true
        try {
            fsMy.value = container.stafd.homenodeMy()
        } finally {
            fsRefreshing.value = false
        }
    }
}
