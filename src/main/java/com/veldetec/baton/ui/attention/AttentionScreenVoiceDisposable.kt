/*
 * Tears down the screen's voice use: stops spoken output, abandons the recorder and sets the
 * repository's speechHook to null.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.runtime.DisposableEffectResult

import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.ChatRepository

internal class AttentionScreenVoiceDisposable(
    private val voiceOut: AppVoice,
    private val voice: VoiceRecorder,
    private val chat: ChatRepository,
) : DisposableEffectResult {
    override fun dispose() {
        voiceOut.stop()
        voice.abandon()
        chat.speechHook = null
    }
}
