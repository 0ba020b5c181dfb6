package com.veldetec.baton.core.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Recorder: capture mono 16-bit PCM at 16 kHz via AudioRecord, stop → WAV byte array.
 * Explicit start/stop, with optional silence auto-stop (VAD). Hard 60s cap.
 */
// speakGate (optional): when non-null and it reads false, the capture is cut immediately and
// the take is tainted so no WAV is kept. Null ⇒ no gate.
class VoiceRecorder(
    private val scope: CoroutineScope,
    private val speakGate: StateFlow<Boolean>? = null,
) {
    enum class Phase { Idle, Recording, Transcribing }

    val phase = MutableStateFlow(Phase.Idle)
    val elapsedSec = MutableStateFlow(0)

    // Set when the capture stops by itself (hard cap, speak gate or VAD silence); cleared on
    // the next start().
    val autoStopped = MutableStateFlow(false)
    // Set when AudioRecord fails to initialize; cleared on the next start().
    val initFailed = MutableStateFlow(false)
    // Live input loudness, normalized 0..1 (RMS / 8000, clamped). Reset by start() and when
    // the capture ends.
    val level = MutableStateFlow(0f)
    // True once ≥ MIN_SPEECH_MS of above-threshold chunks have been heard in this capture
    // (VAD mode only). Cleared by start().
    val speechDetected = MutableStateFlow(false)

    // Set true (sticky, cleared on next start()) as soon as the speak gate closes during a
    // take; a tainted take is never turned into a WAV.
    val tainted = MutableStateFlow(false)

    // Set by stop()/abandon() to end the capture loop. Replaced by a fresh flag on the next start().
    private var stopFlag = AtomicBoolean(false)

    private var job: Job? = null
    private var wav: ByteArray? = null

    /** Begin capture. No-op if not idle. [onMaxReached] fires on the capture worker whenever the
     *  capture auto-stops (hard cap, speak gate, or VAD silence).
     *  [vad] ⇒ silence auto-stop: stop once ≥ MIN_SPEECH_MS of speech has been heard and then
     *  TAIL_SILENCE_MS of silence follows. Off by default, so long pauses stay valid. */
    fun start(vad: Boolean = false, onMaxReached: () -> Unit = {}) {
        if (phase.value != Phase.Idle) return
        wav = null; stopFlag = AtomicBoolean(false); autoStopped.value = false
        initFailed.value = false; level.value = 0f; speechDetected.value = false
        tainted.value = false // fresh take
        phase.value = Phase.Recording
        elapsedSec.value = 0
        val stopped = stopFlag
        job = scope.launch(Dispatchers.IO) {
            val minBuf = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(RATE)
            @SuppressLint("MissingPermission")
            var rec: AudioRecord? = null
            val pcm = ByteArrayOutputStream()
            try {
                rec = AudioRecord(
                    MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf,
                )
                if (rec.state != AudioRecord.STATE_INITIALIZED) {
                    // Couldn't open the mic. Flag the failure before leaving Recording, so
                    // observers already see initFailed once phase reads Idle.
                    initFailed.value = true
                    phase.value = Phase.Idle; return@launch
                }
                rec.startRecording()
                // 16000 × 100 / 1000 = 1600 samples per read, so 100 ms or 3200 bytes of PCM.
                val chunk = ShortArray(RATE * CHUNK_MS / 1000)
                val startMs = System.currentTimeMillis()
                // VAD state: adaptive noise floor, voiced-chunk count, and the wall time of the
                // last voiced chunk (trailing-silence clock).
                var noiseFloor = 300.0
                var voicedChunks = 0
                var lastVoiceMs = 0L
                while (!stopped.get()) {
                    val now = System.currentTimeMillis()
                    val sec = ((now - startMs) / 1000).toInt()
                    elapsedSec.value = sec
                    // The cap is checked before each read, so the take ends within one chunk after
                    // 60 s.
                    if (sec >= MAX_SECONDS) {
                        autoStopped.value = true
                        onMaxReached(); break
                    }
                    val n = rec.read(chunk, 0, chunk.size)
                    // Speak gate: once it reads false, stop now and taint this take so no WAV
                    // is kept. Checked once per chunk.
                    if (speakGate != null && !speakGate.value) {
                        tainted.value = true
                        autoStopped.value = true
                        onMaxReached(); break
                    }
                    if (n > 0) {
                        for (i in 0 until n) {
                            val s = chunk[i].toInt()
                            // Little-endian 16-bit samples, low byte first. Masking the
                            // sign-extended Int keeps negative samples intact: -2 gives 0xFE,
                            // 0xFF.
                            pcm.write(s and 0xFF); pcm.write((s shr 8) and 0xFF)
                        }
                        var sumSq = 0.0
                        for (i in 0 until n) { val v = chunk[i].toDouble(); sumSq += v * v }
                        val rms = kotlin.math.sqrt(sumSq / n)
                        // For example, rms 4000 gives a level of 0.5. Anything at or above 8000
                        // reads 1.0.
                        level.value = (rms / 8000.0).coerceIn(0.0, 1.0).toFloat()
                        if (vad) {
                            // Voiced when clearly above the noise floor (2.5×) and an absolute floor of 350.
                            val threshold = maxOf(noiseFloor * 2.5, 350.0)
                            if (rms >= threshold) {
                                voicedChunks++; lastVoiceMs = now
                            } else {
                                // Slow EMA — only learns the noise floor from non-voiced frames.
                                noiseFloor = noiseFloor * 0.9 + rms * 0.1
                            }
                            // Voiced chunks need not be consecutive. Any 3 chunks of 100 ms arm
                            // the tail check.
                            val spoke = voicedChunks * CHUNK_MS >= MIN_SPEECH_MS
                            speechDetected.value = spoke
                            // lastVoiceMs > 0 keeps the check off until a voiced chunk exists.
                            // After that, about 9 silent chunks end the take.
                            if (spoke && lastVoiceMs > 0 && now - lastVoiceMs >= TAIL_SILENCE_MS) {
                                autoStopped.value = true
                                onMaxReached(); break
                            }
                        }
                    } else if (n < 0) break
                }
            } catch (_: Exception) {
                // AudioRecord construction/use threw. Before any PCM was read the failure is
                // flagged; whatever PCM was read is still kept and phase returns to Idle below.
                if (pcm.size() == 0) initFailed.value = true
            } finally {
                // stop() can throw when recording never started. It is guarded so release() still
                // runs.
                try { rec?.stop() } catch (_: Exception) {}
                rec?.release()
                level.value = 0f
            }
            val bytes = pcm.toByteArray()
            // Tainted takes are never turned into a WAV.
            if (bytes.isNotEmpty() && !tainted.value && isActive) wav = buildWav(bytes)
            // Only leaves Recording. A phase already set by stop() or abandon() is left as is.
            if (isActive && phase.value == Phase.Recording) phase.value = Phase.Idle
        }
    }

    /** Stop the capture, wait for it to finish and hand over the WAV (null if none). */
    suspend fun stop(): ByteArray? = withContext(Dispatchers.IO) {
        // The join ensures the worker has finished its finally block and built the WAV before it
        // is read.
        stopFlag.set(true); job?.join()
        // The WAV is handed over once. A second stop() returns null.
        val out = wav; wav = null; phase.value = Phase.Idle; out
    }

    /** Discard an in-progress capture or an unsent WAV without waiting for the capture to end. */
    fun abandon() {
        stopFlag.set(true); job?.cancel()
        wav = null; phase.value = Phase.Idle
    }

    private fun buildWav(pcm: ByteArray): ByteArray {
        val dataLen = pcm.size
        // For example, 1 s of audio is 32000 data bytes, a 32044-byte file and a RIFF size of
        // 32036.
        val totalLen = dataLen + 44
        val out = ByteArray(totalLen)
        "RIFF".toByteArray().copyInto(out, 0)
        leInt32(out, 4, totalLen - 8)
        "WAVEfmt ".toByteArray().copyInto(out, 8)
        leInt32(out, 16, 16)
        leInt16(out, 20, 1)                       // PCM
        leInt16(out, 22, 1)                       // mono
        leInt32(out, 24, RATE)
        // 16000 samples/s × 2 bytes = 32000.
        leInt32(out, 28, RATE * 2)                // byteRate
        leInt16(out, 32, 2)                       // blockAlign
        leInt16(out, 34, 16)                      // bits/sample
        "data".toByteArray().copyInto(out, 36)
        leInt32(out, 40, dataLen)
        // HEADER must match the 44 used for totalLen.
        pcm.copyInto(out, HEADER)
        return out
    }

    /**
     * Little-endian, as the RIFF format requires.
     */
    private fun leInt32(b: ByteArray, o: Int, v: Int) {
        b[o] = (v and 0xFF).toByte(); b[o + 1] = (v shr 8 and 0xFF).toByte()
        b[o + 2] = (v shr 16 and 0xFF).toByte(); b[o + 3] = (v shr 24 and 0xFF).toByte()
    }

    private fun leInt16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v and 0xFF).toByte(); b[o + 1] = (v shr 8 and 0xFF).toByte()
    }

    companion object {
        const val RATE = 16000
        const val MAX_SECONDS = 60
        private const val CHUNK_MS = 100
        private const val HEADER = 44

        // Speech length before the trailing-silence auto-stop arms.
        private const val MIN_SPEECH_MS = 300L
        // Trailing-silence auto-stop (armed after MIN_SPEECH_MS has been heard).
        private const val TAIL_SILENCE_MS = 900L
    }
}
