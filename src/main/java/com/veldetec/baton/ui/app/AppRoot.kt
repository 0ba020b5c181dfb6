package com.veldetec.baton.ui.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.screens.LockScreen
import com.veldetec.baton.ui.screens.LoginScreen
import com.veldetec.baton.ui.tasks.TimerScreen
import com.veldetec.baton.ui.theme.welcomeBg

/**
 * 根：等云端登录态就绪 → 未登录显示登录页 → 上锁显示锁屏 → 否则主壳 + 按 Shell 标志叠二级页。
 * 确认弹框与更新进度浮层始终在最上层。
 */
@Composable
fun AppRoot() {
    val c = StudioApp.container
    val ready by c.cloud.ready.collectAsState()
    val loggedIn by c.cloud.loggedIn.collectAsState()
    val locked by c.lock.locked.collectAsState()
    val uid = c.cloud.user.collectAsState().value?.id

    // 冷启：恢复登录态，按当前账户恢复应用锁，再拉笔记开关。
    LaunchedEffect(Unit) {
        c.cloud.initCloudAuth()
        c.lock.restoreForCurrentUser()
        appRootCoroutineScope(c)
    }
    // 启动之后换了账户（登录/退出）：按新账户重读锁配置。
    LaunchedEffect(uid) { if (ready) c.lock.onUserSwitched() }

    Box(Modifier.fillMaxSize()) {
        when {
            !ready -> Box(Modifier.fillMaxSize().welcomeBg())
            !loggedIn -> LoginScreen()
            locked -> LockScreen()
            else -> {
                MainShell()
                if (Shell.timerOpen.collectAsState().value) Overlay { TimerScreen(onClose = { Shell.timerOpen.value = false }) }
                if (Shell.attentionOpen.collectAsState().value) Overlay { com.veldetec.baton.ui.attention.AttentionScreen { Shell.attentionOpen.value = false } }
            }
        }
        ConfirmHost()
        UpdateProgressOverlay()
    }
}

/** 问小元：带着这句话打开对话并发出。 */
internal fun askXiaogong(text: String) {
    StudioApp.container.chat.send(text)
    Shell.chatOpen.value = true
}

/** 整屏叠层：吞掉落在空白处的点按，不漏到下面的页面。 */
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { /* swallow */ },
    ) { content() }
}
