package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.HomeNodeMy

private class TasksScreenFsRefresh(
    private val container: AppContainer,
    private val fsRefreshing: MutableState<Boolean>,
    private val fsMy: MutableState<HomeNodeMy?>,
) {
    suspend operator fun invoke() {
        fsRefreshing.value = true
        try {
            fsMy.value = container.stafd.homenodeMy()
        } finally {
            // Cleared in finally so a failed fetch never leaves the flag stuck; the exception
            // still propagates.
            fsRefreshing.value = false
        }
    }
}
