/*
 * Waits 450 ms after a PIN entry and then tries to unlock with the current PIN. The lock state,
 * busy flag, error text and shake animation are passed through to doPinUnlock.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun pinCheckDelay(
    next: String,
    lockPin: MutableState<String>,
    scope: CoroutineScope,
    lockBusy: MutableState<Boolean>,
    c: AppContainer,
    privUnlocked: MutableState<Boolean>,
    lockErr: MutableState<String>,
    lockShake: Animatable<Float, AnimationVector1D>,
) {
    delay(450) // unlock only if the PIN hasn't changed during the pause
    // If another digit arrived during the pause, lockPin no longer equals next, so this stale
    // check returns without unlocking.
    if (lockPin.value == next) doPinUnlock(scope, lockBusy, c, lockPin, privUnlocked, lockErr, lockShake)
}
