/*
 * Sets a true copied flag back to false after 1200 ms; a false flag is left alone.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    if (copied.value) {
        // If the coroutine is cancelled during this wait, the flag stays true.
        delay(1200)
        copied.value = false
    }
}
