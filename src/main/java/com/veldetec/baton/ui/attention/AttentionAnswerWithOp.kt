/*
 * Passes the operation string first and forwards every other argument unchanged to answerWith,
 * with op moved from the head of the list to its end.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.runtime.MutableState

import com.veldetec.baton.core.staffd.AttentionItem
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.data.ChatRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing here reads or changes the states. The result, any suspension and any failure all come
 * straight from answerWith.
 */
internal suspend fun attentionAnswerWithOp(
    op: String,
    chat: ChatRepository,
    staffd: StaffdClient,
    pending: MutableState<List<AttentionItem>>,
    lastAnswer: MutableState<String>,
    changing: MutableState<Boolean>,
    awake: MutableState<Boolean>,
    awakeUntil: MutableState<Long>,
    voiceOut: AppVoice,
    chatAnswer: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    srcLabel: MutableState<String>,
    srcFor: MutableState<String>,
    speaker: SentenceSpeaker,
    scope: CoroutineScope,
    chatMore: MutableState<String>
) = answerWith(chat, staffd, pending, lastAnswer, changing, awake, awakeUntil, voiceOut, chatAnswer, err, busy, srcLabel, srcFor, speaker, scope, chatMore, op)
