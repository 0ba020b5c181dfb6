package com.veldetec.baton.ui.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.attention.AttentionScreen
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.detail.FileBrowserScreen
import com.veldetec.baton.ui.detail.MonitorDetailScreen
import com.veldetec.baton.ui.detail.SourceDetailScreen
import com.veldetec.baton.ui.detail.StockDetailScreen
import com.veldetec.baton.ui.screens.LoginScreen
import com.veldetec.baton.ui.tasks.AgentSessionScreen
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
    // 启动之后换了账户（登录/退出）：按新账户重读锁配置与小元的对话。
    LaunchedEffect(uid) { if (ready) { c.lock.onUserSwitched(); c.chat.onUserSwitched() } }

    Box(Modifier.fillMaxSize()) {
        when {
            !ready -> Box(Modifier.fillMaxSize().welcomeBg())
            !loggedIn -> LoginScreen()
            locked -> ComposableSingletonsAppShell.getLambda_lockScreen()()
            else -> {
                MainShell()
                ShellOverlays()
            }
        }
        ConfirmHost()
        UpdateProgressOverlay()
    }
}

/** 按 Shell 标志叠二级页；后画的在上（账号设置 → 账单、订阅 → 详情、详情 → 小元 → 任务）。 */
@Composable
private fun ShellOverlays() {
    val subsOpen by Shell.subsOpen.collectAsState()
    val customOpen by Shell.customOpen.collectAsState()
    val execOpen by Shell.execOpen.collectAsState()
    val accountsOpen by Shell.accountsOpen.collectAsState()
    val accountSettingsOpen by Shell.accountSettingsOpen.collectAsState()
    val billOpen by Shell.billOpen.collectAsState()
    val memoryOpen by Shell.memoryOpen.collectAsState()
    val timerOpen by Shell.timerOpen.collectAsState()
    val attentionOpen by Shell.attentionOpen.collectAsState()
    val monitor by Shell.monitorDetail.collectAsState()
    val source by Shell.sourceDetail.collectAsState()
    val stock by Shell.stockDetail.collectAsState()
    val chatOpen by Shell.chatOpen.collectAsState()
    val fs by Shell.fsBrowser.collectAsState()
    val agent by Shell.agentSession.collectAsState()

    if (subsOpen) Overlay(ComposableSingletonsAppShell.getLambda_subsPage())
    if (customOpen) Overlay(ComposableSingletonsAppShell.getLambda_customPage())
    if (execOpen) Overlay(ComposableSingletonsAppShell.getLambda_execPage())
    if (accountsOpen) Overlay(ComposableSingletonsAppShell.getLambda_accountsPage())
    if (accountSettingsOpen) Overlay(ComposableSingletonsAppShell.getLambda_accountSettingsPage())
    if (billOpen) Overlay(ComposableSingletonsAppShell.getLambda_billScreen())
    if (memoryOpen) Overlay(ComposableSingletonsAppShell.getLambda_memoryScreen())
    if (timerOpen) Overlay { TimerScreen(onClose = { Shell.timerOpen.value = false }) }
    if (attentionOpen) Overlay { AttentionScreen { Shell.attentionOpen.value = false } }
    monitor?.let { m -> Overlay { MonitorDetailScreen(m.id, m) { Shell.monitorDetail.value = null } } }
    source?.let { p -> Overlay { SourceDetailScreen(p, { Shell.sourceDetail.value = null }, ::askXiaogong) } }
    stock?.let { p -> Overlay { StockDetailScreen(p) { Shell.stockDetail.value = null } } }
    if (chatOpen) Overlay(ComposableSingletonsAppShell.getLambda_chatScreen())
    fs?.let { r -> Overlay { FileBrowserScreen(r) } }
    agent?.let { r -> Overlay { AgentSessionScreen(r) } }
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
            .pointerInput(Unit) { detectTapGestures { /* swallow */ } },
    ) { content() }
}
