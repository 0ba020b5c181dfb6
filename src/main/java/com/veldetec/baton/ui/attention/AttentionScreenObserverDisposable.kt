/*
 * Removes the given lifecycle observer from the activity on disposal. When act is null, the safe
 * calls make disposal do nothing.
 */
package com.veldetec.baton.ui.attention

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class AttentionScreenObserverDisposable(
    private val act: ComponentActivity?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        act?.lifecycle?.removeObserver(observer)
    }
}
