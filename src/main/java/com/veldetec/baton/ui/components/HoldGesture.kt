/*
 * Classifies each guarded press as a tap or a hold: one loop reads pointer events while a launched
 * child coroutine times the hold and sets the shared flag fired.
 */
package com.veldetec.baton.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 按住手势：guard 为真时接管按下事件。轻点松手触发 onPressTap；
 * 按住满 pressDelayMs 触发 onPressStart，之后松手触发 onPressRelease。
 * 计时在副协程中进行，不阻塞事件读取。
 */
suspend fun PointerInputScope.awaitEachGestureHold(
    pressDelayMs: Long,
    guard: () -> Boolean,
    onPressStart: () -> Unit,
    onPressTap: () -> Unit,
    onPressRelease: () -> Unit,
) = coroutineScope {
    awaitPointerEventScope {
        while (true) {
            // Passing requireUnconsumed = false lets this see a press even after another handler
            // has already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            if (!guard()) continue
            down.consume()
            var fired = false
            val job = launch {
                delay(pressDelayMs)
                fired = true
                onPressStart()
            }
            while (true) {
                val ev = awaitPointerEvent()
                ev.changes.forEach { it.consume() }
                // The press ends only once no pointer is still down, so lifting one of two fingers
                // keeps the hold going.
                if (ev.changes.none { it.pressed }) break
            }
            // Cancelling first stops a late onPressStart, so fired alone decides between tap and
            // release.
            job.cancel()
            if (fired) onPressRelease() else onPressTap()
        }
    }
}
