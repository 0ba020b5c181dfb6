package com.veldetec.baton.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * next is the PIN as it stood when this attempt was scheduled, while lockPin holds the live value.
 */
private class PinUnlockDelay(
    private val next: String,
    private val lockPin: MutableState<String>,
    private val scope: CoroutineScope,
    private val lockBusy: MutableState<Boolean>,
    private val c: AppContainer,
    private val privUnlocked: MutableState<Boolean>,
    private val lockErr: MutableState<String?>,
    private val lockShake: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke() {
        // This waits 450 ms. If more digits are typed in that time, next is stale and the unlock
        // is skipped.
        delay(450)
        // Unlock only if the PIN was not changed during the delay.
        if (lockPin.value == next) {
            doPinUnlock(scope, lockBusy, c, lockPin, privUnlocked, lockErr, lockShake)
        }
    }
}
