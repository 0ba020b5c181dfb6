package com.veldetec.baton.ui.tasks

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef

import kotlin.Pair

/** Subscribes to the session event stream. Each event posts to main thread for UI mutation. */
internal suspend fun streamSessionEvents(
    container: AppContainer,
    ref: AgentSessionRef,
    tsHolder: LongArray,
    plan: MutableState<List<PlanItem>>,
    runStartTs: MutableState<Long>,
    runEndTs: MutableState<Long>,
    planOpen: MutableState<Boolean>,
    artifacts: MutableState<List<Pair<String, Long>>>,
    stopping: MutableState<Boolean>,
    streaming: MutableState<String>,
    lastSeq: MutableState<Long>,
    phase: MutableState<String>,
    doneRoundTools: MutableState<Long>,
    doneRoundConclusive: MutableState<Boolean>,
    doneRoundLanded: MutableState<Boolean>,
    accStale: MutableState<Boolean>,
    acc: MutableState<TaskAcc>,
    entries: MutableState<List<UiEntry>>,
    err: MutableState<String?>,
) {
    // Each event is posted to the main looper, so applyEvent runs there one at a time, in the
    // order events arrive.
    container.stafd.streamSessionEvents(ref.sid) { event ->
        Handler(Looper.getMainLooper()).post {
            // Runs later on the main thread, so the stream callback returns without waiting for
            // the UI update.
            applyEvent(
                tsHolder = tsHolder, plan = plan, runStartTs = runStartTs, runEndTs = runEndTs,
                planOpen = planOpen, artifacts = artifacts, stopping = stopping,
                streaming = streaming, lastSeq = lastSeq, phase = phase,
                doneRoundTools = doneRoundTools, doneRoundConclusive = doneRoundConclusive,
                doneRoundLanded = doneRoundLanded, accStale = accStale,
                container = container, ref = ref,
                acc = acc, entries = entries, err = err, ev = event,
            )
        }
    }
}
