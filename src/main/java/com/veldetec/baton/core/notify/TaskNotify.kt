package com.veldetec.baton.core.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.veldetec.baton.MainActivity
import com.veldetec.baton.R
import com.veldetec.baton.TaskNotifyExtra

/** 任务通知：前台服务常驻条、任务结束、待拍板；点开按 [TaskNotifyExtra] 的 deeplink 进对应页面。 */
object TaskNotify {
    private const val CH_WATCH = "task_watch"
    private const val CH_DONE = "task_done"
    private const val CH_ATTN = "attention"

    private fun manager(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannels(listOf(
            NotificationChannel(CH_WATCH, "任务跟踪", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_DONE, "任务结束", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_ATTN, "待你拍板", NotificationManager.IMPORTANCE_HIGH),
        ))
        return nm
    }

    private fun open(ctx: Context, code: Int, extras: Intent.() -> Unit = {}): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).apply(extras)
        return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** 前台服务的常驻通知；running = 在跑的任务数。 */
    fun serviceNotification(ctx: Context, running: Int): Notification {
        manager(ctx)
        return Notification.Builder(ctx, CH_WATCH)
            .setSmallIcon(R.drawable.ic_logo_s)
            .setContentTitle(if (running > 0) "$running 个任务在跑" else "正在跟踪任务")
            .setOngoing(true)
            .setContentIntent(open(ctx, 0))
            .build()
    }

    /** 任务结束（done / stopped / failed），点开进该代理会话。 */
    fun postTerminal(
        ctx: Context, sid: String, title: String, state: String, error: String?,
        pid: String, pn: String, path: String,
    ) {
        val text = when (state) {
            "done" -> "任务完成了"
            "stopped" -> "任务停了"
            else -> "任务没跑成" + (error?.takeIf { it.isNotBlank() }?.let { "：$it" } ?: "")
        }
        post(ctx, CH_DONE, sid.hashCode(), title, text, open(ctx, sid.hashCode()) {
            putExtra(TaskNotifyExtra.LINK, TaskNotifyExtra.AGENT)
            putExtra(TaskNotifyExtra.SID, sid)
            putExtra(TaskNotifyExtra.PID, pid)
            putExtra(TaskNotifyExtra.PN, pn)
            putExtra(TaskNotifyExtra.PATH, path)
        })
    }

    /** 新的待拍板事项，点开进「需关注」。 */
    fun postAttention(ctx: Context, id: String, title: String, detail: String) {
        post(ctx, CH_ATTN, id.hashCode(), title, detail, open(ctx, id.hashCode()) {
            putExtra(TaskNotifyExtra.LINK, TaskNotifyExtra.ATTENTION)
        })
    }

    private fun post(ctx: Context, channel: String, id: Int, title: String, text: String, tap: PendingIntent) {
        manager(ctx).notify(id, Notification.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_logo_s)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build())
    }
}
