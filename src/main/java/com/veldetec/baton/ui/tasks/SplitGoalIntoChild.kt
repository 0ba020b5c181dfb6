package com.veldetec.baton.ui.tasks

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

/**
 * Creates a child session for the trimmed split goal, closes the split dialog on success,
 * reports the outcome with a toast and always clears the busy flag.
 */
internal suspend fun splitGoalIntoChild(
    container: AppContainer,
    ref: AgentSessionRef,
    context: Context,
    splitGoal: MutableState<String>,
    splitOpen: MutableState<Boolean>,
    splitBusy: MutableState<Boolean>,
) {
    try {
        container.stafd.createChildSession(ref.sid, splitGoal.value.trim(), "")
        // Runs only after creation succeeds, so on failure the dialog stays open with the typed
        // goal kept.
        splitOpen.value = false; splitGoal.value = ""
        Toast.makeText(context, "子任务已建好，任务页可看进度", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "拆分失败：${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Clears the busy flag on success, failure or cancellation alike.
        splitBusy.value = false
    }
}
