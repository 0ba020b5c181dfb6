/*
 * Decides from per-frame RMS levels whether someone is talking over playback. feed returns false
 * until calibration finishes. The mean of the first six frames picks either a fixed gate for loud
 * echo or a gate that follows a drifting noise floor.
 */
package com.veldetec.baton.core.voice

internal class BargeVad {
    var threshold = -1.0
        private set
    private var floor = 0.0
    private var calN = 0
    private var calSum = 0.0
    private var echoLoud = false
    private var hits = 0

    val calibrated get() = threshold > 0.0

    // Averages the first frames to choose a fixed loud-echo threshold or an adaptive noise floor.
    fun calibrate(rms: Double) {
        if (calibrated) return
        calSum += rms; calN += 1
        if (calN >= CAL_FRAMES) {
            val m = calSum / calN
            echoLoud = m > LOUD_ECHO
            // A mean of 900 exceeds 800 and gives a fixed 2200 gate; a mean of 300 gives threshold
            // 450 with floor 300.
            threshold = if (echoLoud) LOUD_BASE else QUIET_BASE
            floor = if (echoLoud) 0.0 else m
        }
    }

    fun feed(rms: Double): Boolean {
        if (!calibrated) return false
        // With floor 300 the gate is max(750, 450) = 750.
        val gate = if (echoLoud) threshold else maxOf(floor * 2.5, threshold)
        // Three consecutive frames at or above the gate are needed; a quieter frame resets the
        // count and, in quiet mode, moves the floor 10% toward its level.
        return if (rms >= gate) ++hits >= HIT_FRAMES
        else { hits = 0; if (!echoLoud) floor = floor * 0.9 + rms * 0.1; false }
    }

    companion object {
        internal const val QUIET_BASE = 450.0
        internal const val LOUD_BASE = 2_200.0
        internal const val LOUD_ECHO = 800.0
        internal const val CAL_FRAMES = 6
        internal const val HIT_FRAMES = 3
    }
}
