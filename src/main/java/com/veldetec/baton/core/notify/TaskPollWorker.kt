package com.veldetec.baton.core.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veldetec.baton.StudioApp

/** WorkManager 兜底轮询（见 [TaskWatch.ensurePolling]）：已登录时扫一轮任务。 */
class TaskPollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val c = StudioApp.container
        if (c.cloud.loggedIn.value) TaskWatch.scanOnce(c)
        return Result.success()
    }
}
