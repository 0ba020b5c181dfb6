/*
 * Speaks text through the platform text-to-speech engine and listens on the microphone for the
 * user talking over it. The engine's init callback sets ready, and say queues speech only when
 * ready is set and the stored flag enables it. Each queued utterance clears idle; the progress
 * listener, stop or a stall watchdog sets it again. listenForBargeIn records 100 ms frames while
 * idle is false and returns true once a BargeVad reports sustained speech.
 */
package com.veldetec.baton.core.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.veldetec.baton.core.store.KvStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import kotlin.DeprecationLevel
import kotlin.collections.ArrayDeque

class AppVoice(ctx: Context, private val kv: KvStore) {

    val ready = MutableStateFlow(false)
    val idle = MutableStateFlow(true)

    private val says = ArrayDeque<Pair<String, Long>>()

    fun recentSays(): List<Pair<String, Long>> = synchronized(says) { says.toList() }

    private val watchdogScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The callback reads the field back to set up the engine; a failed init leaves ready false, so
     * say refuses every text.
     */
    private var tts: TextToSpeech? = TextToSpeech(ctx.applicationContext) { status ->
        val engine = tts ?: return@TextToSpeech
        if (status != TextToSpeech.SUCCESS) return@TextToSpeech
        engine.language = Locale.SIMPLIFIED_CHINESE
        engine.setOnUtteranceProgressListener(Progress())
        ready.value = true
    }

    var enabled: Boolean
        get() = kv.getString(KEY) != "0"
        set(v) {
            kv.putString(KEY, if (v) "1" else "0")
            // Disabling also cuts off speech that is already playing or queued.
            if (!v) stop()
        }

    fun say(text: String): Boolean {
        if (text.isBlank() || !enabled || !ready.value) return false
        val engine = tts ?: return false
        // QUEUE_ADD appends after any utterance already playing instead of interrupting it.
        val id = "xy_" + System.currentTimeMillis()
        if (engine.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.SUCCESS) {
            val now = System.currentTimeMillis()
            synchronized(says) {
                says.addLast(text to now)
                // Entries more than two minutes old are dropped from the front on each successful
                // say; at now=200000 an entry stamped 70000 is 130000 ms old and goes.
                while (says.isNotEmpty() && now - says.first().second > SAYS_WINDOW_MS) says.removeFirst()
            }
            // Each successful say launches its own watchdog coroutine.
            idle.value = false; startStallWatch(); return true
        }
        return false
    }

    // Forces idle once the engine has stayed silent for 4 s while not marked idle.
    private fun startStallWatch() {
        watchdogScope.launch {
            var elapsed = 0
            while (isActive && !idle.value) {
                val speaking = try { tts?.isSpeaking == true } catch (e: Exception) { false }
                // Polls every 500 ms; eight silent polls in a row reach 4000 and force idle, while
                // any poll that finds speech resets the count.
                if (speaking) elapsed = 0 else elapsed += 500
                if (elapsed >= 4000) { idle.value = true; return@launch }
                delay(500)
            }
        }
    }

    fun stop() { tts?.stop(); idle.value = true }
    fun stopSpeaking() { tts?.stop(); idle.value = true }

    /**
     * Returns false after a 500 ms pause when no recorder can be set up; otherwise listens for up
     * to 30 s and stops early once idle turns true.
     */
    suspend fun listenForBargeIn(): Boolean = withContext(Dispatchers.IO) {
        val minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { kotlinx.coroutines.delay(500); return@withContext false }
        val rec = try {
            @Suppress("MissingPermission")
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
        } catch (e: Exception) { kotlinx.coroutines.delay(500); return@withContext false }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            kotlinx.coroutines.delay(500); return@withContext false
        }
        // 16000 × 100 / 1000 = 1600 samples, one 100 ms frame.
        val buf = ShortArray(SR * BARGE_CHUNK_MS / 1000)
        val vad = BargeVad()
        var barge = false
        try {
            rec.startRecording()
            val deadline = System.currentTimeMillis() + BARGE_WINDOW_MS
            while (isActive && !idle.value && System.currentTimeMillis() < deadline) {
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) { kotlinx.coroutines.delay(500); break }
                var s = 0.0; for (i in 0 until n) s += buf[i].toDouble() * buf[i]
                // Root-mean-square level of the 16-bit samples read in this frame.
                val rms = Math.sqrt(s / n)
                // The first six frames only calibrate and are never tested for barge-in.
                if (!vad.calibrated) { vad.calibrate(rms); if (vad.calibrated) android.util.Log.i(TAG, "barge-in calibrated: threshold=${"%.0f".format(vad.threshold)}"); continue }
                if (vad.feed(rms)) { barge = true; android.util.Log.i(TAG, "barge-in HIT rms=${"%.0f".format(rms)}"); break }
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "barge-in listen failed", e)
            kotlinx.coroutines.delay(500)
        }
        finally {
            try { rec.stop() } catch (e: Exception) { }
            rec.release()
        }
        barge
    }

    /**
     * Every end of an utterance, done or failed, marks idle, which also ends the watchdog loop and
     * the barge-in loop.
     */
    private inner class Progress : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) { idle.value = false }
        override fun onDone(utteranceId: String?) { idle.value = true }
        @Deprecated("随上游弃用标记，进度走双参版", level = DeprecationLevel.ERROR)
        override fun onError(utteranceId: String?) { idle.value = true }
        override fun onError(utteranceId: String?, errorCode: Int) { idle.value = true }
    }

    private companion object {
        const val TAG = "AppVoice"
        const val KEY = "baton.appvoice.enabled"
        const val BARGE_WINDOW_MS = 30000L
        const val SR = 16_000
        const val BARGE_CHUNK_MS = 100
        const val SAYS_WINDOW_MS = 120_000L
    }
}
