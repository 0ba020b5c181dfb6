/*
 * Waits 300,000 ms (five minutes), then speaks a still-working line built from thinkLabel, but
 * only if the chat is still busy and the page is still on.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.data.ChatRepository

import kotlinx.coroutines.delay

internal suspend fun nudgeWhileThinking(
    chat: ChatRepository,
    pageOn: MutableState<Boolean>,
    thinkLabel: State<String>,
    voiceOut: AppVoice,
    chatAnswer: MutableState<String>,
    err: MutableState<String>,
) {
    delay(300_000L); if (!chat.busy.value || !pageOn.value) return
    // 长停顿的兜底：把 thinkLabel 当前的描述说出来，去掉结尾省略号
    val action = thinkLabel.value.removeSuffix("…").trim()
    // Example: the label "searching…" becomes "还在办，searching". A blank label uses the fixed line
    // instead.
    reply(voiceOut, chatAnswer, err, if (action.isBlank()) "还在办，别急" else "还在办，$action")
}
