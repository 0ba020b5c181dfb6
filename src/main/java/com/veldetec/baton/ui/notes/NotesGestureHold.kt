package com.veldetec.baton.ui.notes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The press-start gesture: on fingerdown, wait [pressDelayMs]; if still held
 * then, fire [onPressStart]; on release after that start, fire [onPressRelease],
 * else [onPressTap]. Downs for which [guard] returns false are ignored.
 * All events of an accepted gesture are consumed.
 */
internal suspend fun PointerInputScope.awaitEachGestureHold(
    guard: () -> Boolean,
    onPressStart: () -> Unit,
    onPressTap: () -> Unit,
    onPressRelease: () -> Unit,
    pressDelayMs: Long,
) {
    coroutineScope {
        awaitPointerEventScope {
            while (true) {
                // Initial trigger: wait for a down. Skip downs the guard rejects.
                val down = awaitFirstDown(requireUnconsumed = false)
                // A rejected down is left unconsumed, so other handlers still see it.
                if (!guard()) continue
                down.consume()

                // Set by the delay job once the hold has started, so the
                // post-up handler can branch on it.
                var delayElapsed = false
                // Launched rather than awaited, so the event loop keeps reading while the delay
                // runs.
                val job = launch {
                    delay(pressDelayMs)
                    delayElapsed = true
                    onPressStart()
                }

                // Inner loop: keep consuming events until no pointer is
                // pressed any more.
                while (true) {
                    val event = awaitPointerEvent()
                    event.changes.forEach { it.consume() }
                    // Ends only when every pointer is up, so a second finger extends the same
                    // gesture.
                    if (event.changes.all { !it.pressed }) break
                }

                // Cancelling stops a pending onPressStart from firing after the release.
                job.cancel()
                if (delayElapsed) {
                    onPressRelease()
                    // Loop back for the next down.
                } else {
                    // Released before the delay elapsed: a plain tap.
                    onPressTap()
                }
            }
        }
    }
}
