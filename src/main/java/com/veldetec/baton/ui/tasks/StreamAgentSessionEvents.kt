/*
 * Subscribes to a session's event stream and passes each event, along with all the screen state,
 * to apply, which does the updating. Because every event is posted to the main looper, the updates
 * run one at a time on the UI thread, in the order they were posted.
 */
package com.veldetec.baton.ui.tasks

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.ui.app.AgentSessionRef

internal suspend fun streamAgentSessionEvents(
    container: AppContainer, ref: AgentSessionRef,
    tsHolder: LongArray, plan: MutableState<List<PlanItem>?>, runStartTs: MutableState<Long>,
    runEndTs: MutableState<Long>, planOpen: MutableState<Boolean>,
    artifacts: MutableState<List<Pair<String, Long>>>, stopping: MutableState<Boolean>,
    streaming: MutableState<String>, lastSeq: MutableState<Long>, phase: MutableState<String>,
    doneRoundTools: MutableState<Long>, doneRoundConclusive: MutableState<Boolean?>,
    doneRoundLanded: MutableState<Boolean?>, accStale: MutableState<Boolean>,
    acc: MutableState<TaskAcc?>, entries: MutableState<List<UiEntry>>, barErr: MutableState<String>
) {
    container.stafd.streamSessionEvents(ref.sid) { ev ->
        // Events arrive off the main thread; state is updated on the main looper.
        Handler(Looper.getMainLooper()).post {
            apply(tsHolder, plan, runStartTs, runEndTs, planOpen, artifacts, stopping,
                streaming, lastSeq, phase, doneRoundTools, doneRoundConclusive, doneRoundLanded,
                accStale, container, ref, acc, entries, barErr, ev)
        }
    }
}
