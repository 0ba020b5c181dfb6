/*
 * Clears keepScreenOn on the held view when the effect is disposed, so the screen can turn off
 * again.
 */
package com.veldetec.baton.ui.attention

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class AttentionScreenKeepAwakeDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
