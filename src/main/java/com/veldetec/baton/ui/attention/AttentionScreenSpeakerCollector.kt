/*
 * Reacts to a busy flag flow, one episode per busy stretch. A true value resets the speaker,
 * records the message count as the episode start and launches the delayed nudge. A false value
 * cancels the nudge and, on a busy-to-idle edge while the page is on, speaks the head of the
 * newest good assistant reply. The Ref holders carry state between emits.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.data.ChatRepository

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AttentionScreenSpeakerCollector(
    private val was: Ref.BooleanRef,
    private val answerSpeaker: SentenceSpeaker,
    private val episodeStart: Ref.IntRef,
    private val quietNudgeJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val chat: ChatRepository,
    private val msgs: State<List<ChatRepository.ChatMsg>>,
    private val pageOn: MutableState<Boolean>,
    private val thinkLabel: State<String>,
    private val voiceOut: AppVoice,
    private val chatAnswer: MutableState<String>,
    private val err: MutableState<String>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The old value is read before it is overwritten, so the false branch can tell a real
        // busy-to-idle edge from a repeated false.
        val wasBusy = was.element; was.element = value
        if (value) {
            // 新一轮：重置朗读状态，记下本轮起点，开长停顿兜底（5 分钟后仍在忙就补一句"还在办，xxx"）
            answerSpeaker.reset(); episodeStart.element = msgs.value.size; quietNudgeJob.element?.cancel()
            quietNudgeJob.element = scope.launch { nudgeWhileThinking(chat, pageOn, thinkLabel, voiceOut, chatAnswer, err) }
        } else {
            // Cancelled on every false so a finished turn gets no nudge. Cancelling an already
            // completed job has no effect.
            quietNudgeJob.element?.cancel()
            // Example: with 4 messages at the start and 7 now, drop(4) leaves the newest 3, and
            // the last assistant one not marked bad is taken.
            if (wasBusy && pageOn.value) {
                // 本轮结束：取本轮起点之后最后一条正常的助手回复，只念第一段非空行的开头
                val answer = chat.msgs.value.drop(episodeStart.element)
                    .lastOrNull { it.role == "assistant" && !it.bad }?.text.orEmpty().trim()
                if (answer.isBlank()) return
                if (!answerSpeaker.spokeAnything) answerSpeaker.reset()
                val firstLine = answer.lineSequence().firstOrNull { it.isNotBlank() } ?: answer
                answerSpeaker.feedFull(speakHead(firstLine, 2))
                answerSpeaker.end()
            }
        }
    }
}
