/*
 * Plays a damped horizontal shake on the lock, with offsets of -7, 6, -4 and 3, then a settle back
 * to 0.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun shakeLock(lockShake: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until it finishes, so the steps run in order, about 380 ms in total.
    lockShake.animateTo(-7f, tween(80))
    lockShake.animateTo(6f, tween(80))
    lockShake.animateTo(-4f, tween(80))
    lockShake.animateTo(3f, tween(80))
    lockShake.animateTo(0f, tween(60))
}
