/*
 * Wraps offResume as a DisposableEffectResult, so Compose calls it on disposal.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.DisposableEffectResult

// dispose 时调用 offResume。
class OffResumeDisposable(private val offResume: () -> Unit) : DisposableEffectResult {
    override fun dispose() = offResume()
}
