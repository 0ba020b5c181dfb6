/*
 * Speaks each hint from the repository's hints flow through reply, but only while pageOn is true.
 * Hints that arrive while it is false are dropped, not queued.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.runtime.MutableState

import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.data.ChatRepository

internal suspend fun attentionCollectHints(
    chat: ChatRepository,
    pageOn: MutableState<Boolean>,
    voiceOut: AppVoice,
    chatAnswer: MutableState<String>,
    err: MutableState<String>,
) {
    // 页面在前台时把每条 hint 说出来
    chat.hints.collect { hint ->
        if (pageOn.value) reply(voiceOut, chatAnswer, err, hint)
    }
}
