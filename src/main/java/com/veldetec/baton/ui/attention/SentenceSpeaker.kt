/*
 * Speaks a streaming reply sentence by sentence: feedFull takes the whole text so far, strips
 * markup, clamps it, and voices only the completed sentences beyond spokenLen. end flushes the
 * leftover tail and adds the note when the text was clamped. reset and stop both cut speech and
 * progress, but only reset clears spokeAnything.
 */
package com.veldetec.baton.ui.attention

import com.veldetec.baton.core.voice.AppVoice

/** 把流式回复切成句子边界逐段说；长文本截断，完结前收一句"屏幕上了"。 */
internal class SentenceSpeaker(
    private val voiceOut: AppVoice,
    private val onErr: (String) -> Unit,
) {
    private var full = ""
    /**
     * Count of characters of full already voiced; speakReady resumes from here.
     */
    private var spokenLen = 0
    private var truncated = false
    var spokeAnything = false
        private set

    fun reset() {
        voiceOut.stopSpeaking()
        full = ""
        spokenLen = 0
        spokeAnything = false
        truncated = false
    }

    fun feedFull(text: String) {
        full = cleanSpeak(text)
        truncated = full.length > MAX_SPOKE
        if (truncated) full = clampForSpeak()
        // Keeps substring(spokenLen) in range when the cleaned text got shorter.
        if (full.length < spokenLen) spokenLen = full.length
        speakReady(final = false)
    }

    fun stop() {
        voiceOut.stopSpeaking()
        full = ""
        spokenLen = 0
        truncated = false
    }

    fun end() {
        if (truncated) {
            val cut = clampForSpeak()
            full = cut + TRUNC_NOTE
            spokenLen = minOf(spokenLen, MAX_SPOKE)
        }
        speakReady(final = true)
    }

    private fun clampForSpeak(): String {
        if (full.length <= MAX_SPOKE) return full
        val window = full.substring(0, MAX_SPOKE)
        val end = window.lastIndexOfAny(charArrayOf('。', '！', '？', '\n'))
        // Example: with a sentence end at index 150 the cut keeps 151 characters; one at index 80
        // is too early, so the raw 200-character window is kept.
        return if (end > MAX_SPOKE / 2) window.substring(0, end + 1) else window
    }

    private fun speakReady(final: Boolean) {
        while (true) {
            val rest = full.substring(spokenLen)
            val end = rest.indexOfFirst { it == '。' || it == '！' || it == '？' || it == '\n' }
            if (end < 0) {
                if (final) {
                    // Only on the final pass is a trailing fragment without a terminator spoken.
                    say(full.substring(spokenLen).trim())
                    spokenLen = full.length
                }
                return
            }
            say(rest.substring(0, end + 1).trim())
            spokenLen += end + 1
        }
    }

    /** 要说才叫说；说不出去（引擎没就绪）就提示用户，不静悄悄吞掉。enabled=false 是主人关了播报，不提示。 */
    private fun say(s: String) {
        if (s.isBlank()) return
        // spokeAnything stays false if the engine rejected every sentence.
        if (voiceOut.say(s)) spokeAnything = true
        else if (voiceOut.enabled) onErr("语音引擎没就绪，先看字")
    }

    private fun cleanSpeak(t: String): String =
        t.replace(Regex("[*#`>_~]"), "")
            .replace(Regex("[ \\t]+"), " ")
            .trim()

    companion object { const val MAX_SPOKE = 200; const val TRUNC_NOTE = "后面的内容太长，我发屏幕上了，想听哪段再问我" }
}
