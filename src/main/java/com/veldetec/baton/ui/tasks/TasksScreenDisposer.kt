package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.DisposableEffectResult

private class TasksScreenDisposer(private val offResume: () -> Unit) : DisposableEffectResult {
    /**
     * Calls offResume when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        offResume()
    }
}
