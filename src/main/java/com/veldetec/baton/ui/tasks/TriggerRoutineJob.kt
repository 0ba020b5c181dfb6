package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob

/** 手动触发一个任务，失败时记录错误，最后清除忙碌标记 */
internal suspend fun triggerRoutineJob(container: AppContainer, job: RoutineJob, err: MutableState<String>, busyJob: MutableState<String>) {
    // The busy flag is cleared in finally, on success or failure; a null exception message shows
    // "触发失败".
    try { container.cloud.routineTrigger(job.id) } catch (e: Exception) { err.value = e.message ?: "触发失败" } finally { busyJob.value = "" }
}
