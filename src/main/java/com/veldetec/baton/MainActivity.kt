/*
 * Hosts the Compose UI and routes deep-link extras, from both the launching intent and later
 * intents, into Shell state. It also forwards start and stop events to the container's resume hub,
 * cloud client and lock. The window gets FLAG_SECURE on pause, which comes before stop, and loses
 * it on start or resume. As a result, the window is marked secure whenever it leaves the
 * foreground.
 */
package com.veldetec.baton

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.AppRoot
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.theme.StudioTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 带 deeplink 启动 App：进对应二级栈。
        handleDeepLink(intent)
        // 应用级"存在监测"+"防截屏"：
        // ON_STOP → 通知前后台状态并交给锁；ON_START → 恢复。
        // 防截屏 FLAG_SECURE：进后台前置上，回前台再摘掉。
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            val c = StudioApp.container
            when (event) {
                Lifecycle.Event.ON_START -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    // 通知前台状态
                    c.resume.onForegroundChanged(true)
                    c.cloud.onAppResume()
                    // 进入前台后再做一次锁判定
                    c.lock.onForeground()
                }
                Lifecycle.Event.ON_STOP -> {
                    c.resume.onForegroundChanged(false)
                    // Stop reports background to the hub first and then hands over to the lock,
                    // mirroring start but with no cloud call.
                    c.lock.onBackground()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // pause 比 stop 早，先置上防截屏
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                }
                Lifecycle.Event.ON_RESUME -> {
                    // pause→resume 快速往返时 ON_START 不会再来；resume 里补清
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                else -> {}
            }
        })
        // The observer is registered before content is set, so the first ON_START of this activity
        // reaches it.
        setContent {
            StudioTheme { AppRoot() }
        }
    }

    // App 已在运行时收到新 intent：不会再触发 onCreate，靠这里读 intent extra。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /** 按 deeplink 参数打开对应二级栈（attention → 待关注；agent_session → 对应代理会话）。 */
    private fun handleDeepLink(intent: Intent?) {
        // A null intent, a missing extra or an unknown value matches no branch and leaves Shell
        // unchanged; for example, "attention" only sets attentionOpen to true.
        when (intent?.getStringExtra(TaskNotifyExtra.LINK)) {
            TaskNotifyExtra.ATTENTION -> Shell.attentionOpen.value = true
            TaskNotifyExtra.AGENT -> {
                // An agent link without a session id is dropped entirely, while missing project
                // id, name or path become empty strings.
                val sid = intent.getStringExtra(TaskNotifyExtra.SID) ?: return
                Shell.agentSession.value = AgentSessionRef(
                    sid = sid,
                    projectId = intent.getStringExtra(TaskNotifyExtra.PID) ?: "",
                    projectName = intent.getStringExtra(TaskNotifyExtra.PN) ?: "",
                    path = intent.getStringExtra(TaskNotifyExtra.PATH) ?: "",
                )
            }
        }
    }
}
