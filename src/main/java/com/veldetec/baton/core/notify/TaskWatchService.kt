/*
 * Runs a foreground service that repeatedly calls TaskWatch.scanOnce while the cloud login flag
 * stays true. Each start command first posts the foreground notification, then launches the scan
 * loop on the IO scope unless one is already active. Each scan result updates that same
 * notification and sets the wait before the next scan. The loop calls stopSelf when it ends, and
 * onDestroy cancels the scope.
 */
package com.veldetec.baton.core.notify

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.veldetec.baton.StudioApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 任务监控的 Foreground Service —— 已登录时循环扫描。
 *
 * - startForeground + 常驻通知 → 抬优先级,防系统回收(通知见 [TaskNotify.serviceNotification])。
 * - 调度 [TaskWatch.scanOnce]:基础间隔 15s;扫到 0 在跑时指数退避 30s→60s→120s(封顶),
 *   连续 4 次则退出;扫到有在跑立即重置为 15s。
 * - 未登录或循环结束就 stopSelf() 自行退出;被杀后由 START_STICKY 重启。
 */
class TaskWatchService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("TaskWatch", "service onStartCommand")
        // Runs on every start command, even when a loop is active, so the notification briefly
        // shows zero running tasks until the next scan updates it.
        startAsForeground()
        // 已在跑就不重复起循环(被杀后由系统按 START_STICKY 重启,走这里重建循环)
        if (loop?.isActive != true) {
            loop = scope.launch {
                val container = StudioApp.container
                var noRunningStreak = 0
                var intervalMs = 15_000L
                // The login flag is checked only before each scan, so logging out stops the loop
                // after the current delay ends.
                while (isActive && container.cloud.loggedIn.value) {
                    val running = try {
                        TaskWatch.scanOnce(container)
                    } catch (_: Exception) {
                        -1 // 扫描异常:不计入无在跑次数,按原间隔继续
                    }
                    when {
                        running > 0 -> {
                            noRunningStreak = 0
                            intervalMs = 15_000L
                            updateForeground(running)
                        }
                        running == 0 -> {
                            updateForeground(0)
                            noRunningStreak++
                            if (noRunningStreak > 3) break // 连续 4 次无在跑 → 退出循环并停止服务
                            // Worked numbers: streak 1 waits 30000 shl 0 = 30s, streak 2 waits
                            // 60s, streak 3 waits 120s, and streak 4 breaks out before reaching
                            // this line.
                            intervalMs = (30_000L shl (noRunningStreak - 1)).coerceAtMost(120_000L) // 30s→60s→120s
                        }
                    }
                    // After a failed scan (-1), the streak, the interval and the notification all
                    // keep their previous values.
                    delay(intervalMs)
                }
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startAsForeground() {
        val n = TaskNotify.serviceNotification(this, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 1001 must match the one updateForeground uses, so each update replaces this
            // notification.
            startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, n)
        }
    }

    private fun updateForeground(running: Int) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1001, TaskNotify.serviceNotification(this, running))
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null // 非绑定服务
}
