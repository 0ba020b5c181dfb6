package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.RoutineJob

/** 手动触发一个任务，结果（已在跑 / 已触发 / 失败）记进 err，最后清除忙碌标记 */
internal suspend fun triggerRoutineJob(container: AppContainer, job: RoutineJob, err: MutableState<String>, busyJob: MutableState<String>) {
    // runCatching catches the trigger failure, so the busy flag is always cleared afterwards and
    // the link for this job becomes clickable again.
    runCatching { container.cloud.routineTrigger(job.id) }
        .onSuccess { r ->
            err.value = if (r.status == "busy") "已在跑，稍后看下方状态"
            else "已触发，约 2-3 分钟后出结果"
        }.onFailure { err.value = "触发失败：${it.message ?: ""}" }
    busyJob.value = ""
}
