package com.veldetec.baton.core.voice

import kotlin.math.abs
import kotlin.math.min

/**
 * Whether a heard line is the session's own output coming back over the microphone rather than a
 * spoken command. A line counts as echo when, within [WINDOW_MS] of an utterance we spoke, it is
 * that utterance (or clearly overlaps it), or when it is mostly composed of our own speech's
 * character bigrams.
 */
object EchoGuard {

    /** Chars stripped from both sides of a comparison — punctuation carries no overlap signal. */
    private val nonWord = "[^\\p{IsHan}A-Za-z0-9]".toRegex()

    fun isEcho(
        says: List<Pair<String, Long>>,
        now: Long,
        heard: String,
    ): Boolean {
        val h = nonWord.replace(heard, "")
        // Lines under six chars, after stripping, are never treated as echo.
        if (h.length < MIN_LEN) return false
        // Window-gated direct comparison.
        for ((text, time) in says) {
            // A time at or below zero is skipped here but still feeds the digest below.
            if (time <= 0 || now - time > WINDOW_MS) continue
            val t = nonWord.replace(text, "")
            if (t.length < MIN_LEN) continue
            if (t.contains(h) || h.contains(t) || nearEqual(t, h)) return true
        }
        // Overlap digest over everything we said, regardless of time.
        if (h.length >= DIGEST_MIN) {
            val recent = says.joinToString("") { nonWord.replace(it.first, "") }
            // Our combined speech must be at least half the heard length.
            if (recent.length * 2 >= h.length) {
                val set = bigrams(recent)
                if (set.isNotEmpty()) {
                    val hb = bigrams(h)
                    val hit = hb.count { it in set }
                    // Counted over distinct bigrams, so 20 distinct bigrams need 14 hits.
                    if (hit >= hb.size * DIGEST_HIT) return true
                }
            }
        }
        return false
    }

    /** Near-equal when few chars differ position by position — a transcript drifting a char or two. */
    private fun nearEqual(a: String, b: String): Boolean {
        if (abs(a.length - b.length) > 3) return false
        var diffs = 0
        val n = min(a.length, b.length)
        for (i in 0 until n) {
            if (a[i] != b[i]) diffs++
        }
        diffs += abs(a.length - b.length)
        // Diffs may be at most a quarter of the shorter length, counting any length gap: n = 12
        // allows 3.
        return diffs * 4 <= n
    }

    private fun bigrams(s: String): Set<String> {
        if (s.length < 2) return emptySet()
        val out = HashSet<String>()
        for (i in 0 until s.length - 1) out.add(s.substring(i, i + 2))
        return out
    }

    private const val MIN_LEN = 6
    private const val DIGEST_MIN = 24
    private const val WINDOW_MS = 30_000L
    private const val DIGEST_HIT = 0.7
}
