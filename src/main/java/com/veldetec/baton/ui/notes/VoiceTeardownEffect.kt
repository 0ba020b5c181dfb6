/*
 * Disposal handler for the voice feature that is returned from a DisposableEffect. On dispose it
 * calls the given stop function and then tears down the voice state.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer

import kotlinx.coroutines.Job

class VoiceTeardownEffect(
    private val stop: () -> Unit,
    private val c: AppContainer,
    private val voiceMsgJob: MutableState<Job?>,
    private val voiceMsg: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // stop runs before teardownVoice, so recording halts before the message job and text are
        // cleared.
        stop(); teardownVoice(c, voiceMsgJob, voiceMsg)
    }
}
