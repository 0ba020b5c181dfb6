/*
 * Holds process-wide subscription, watch, live-time monitor and Douyin login state as StateFlows,
 * plus panel open flags. The first loadOnce after start or after clear does a full load that can
 * set err and open the add panels when lists come back empty. Later calls go to refreshSilent,
 * which ignores errors. The cloud loaders return early when not logged in.
 */
package com.veldetec.baton.ui.mine

import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudMonitor
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.CloudWatch
import com.veldetec.baton.core.staffd.DouyinLoginStatus
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 我的 Tab 直播间订阅的进程级共享状态（以及 直播时间 / 抖音登录 的展开 + 数据）。
 */
object SubsStore {
    val subs = MutableStateFlow<List<CloudSubscription>>(emptyList())
    val watches = MutableStateFlow<List<CloudWatch>>(emptyList())
    val monitors = MutableStateFlow<List<CloudMonitor>>(emptyList())
    val dyLogin = MutableStateFlow<DouyinLoginStatus?>(null)
    val err = MutableStateFlow("")
    val watchOpen = MutableStateFlow(true)
    val watchAddOpen = MutableStateFlow(false)
    val monitorOpen = MutableStateFlow(true)
    val addOpen = MutableStateFlow(false)
    /**
     * Set before any network call, so a failed or logged-out first load still makes later loadOnce
     * calls silent; only clear resets it.
     */
    @Volatile private var firstLoaded = false
    @Volatile var addBusy = false  // 加订阅进行中时跳过静默刷新

    /** 清缓存 + 折叠复位。 */
    fun clear() {
        subs.value = emptyList(); watches.value = emptyList(); monitors.value = emptyList()
        dyLogin.value = null; err.value = ""
        watchOpen.value = true; watchAddOpen.value = false; monitorOpen.value = true; addOpen.value = false
        firstLoaded = false
    }

    /** 首次才读云端；之后改为静默刷新。 */
    suspend fun loadOnce() {
        if (firstLoaded) { refreshSilent(); return }
        firstLoaded = true
        val container = StudioApp.container
        if (!container.cloud.loggedIn.value) return
        try { subs.value = container.cloud.listSubscriptions() }
        catch (e: Exception) { err.value = e.message ?: "读取订阅失败" }
        // Also true when the fetch failed, since subs then keeps its previous value, which is
        // empty right after clear.
        if (subs.value.isEmpty()) addOpen.value = true
        loadWatches(first = true)
        loadMonitors()
    }

    /** 静默刷新（不写 err / 不抹 subs）。 */
    suspend fun refreshSilent() {
        val container = StudioApp.container
        // Skipped while an add is in progress, so a refresh cannot overwrite subs mid-add.
        if (!container.cloud.loggedIn.value || addBusy) return
        try { subs.value = container.cloud.listSubscriptions() } catch (_: Exception) {}
        loadWatches()
        loadMonitors()
    }

    // 直播时间 监控列表：过滤掉已关闭的
    suspend fun loadMonitors() {
        val container = StudioApp.container
        if (!container.cloud.loggedIn.value) return
        // On failure the previous list stays, so stale monitors remain visible.
        try { monitors.value = container.cloud.listMonitors().filter { it.status != "closed" } } catch (_: Exception) {}
    }

    // 直播通知 监控列表：只保留 status==watching 的。
    suspend fun loadWatches(first: Boolean = false) {
        val container = StudioApp.container
        if (!container.cloud.loggedIn.value) return
        try { watches.value = container.cloud.listWatches().filter { it.status == "watching" } } catch (_: Exception) {}
        // Only on a first load, so a later refresh never re-opens the add panel the user closed.
        if (first && watches.value.isEmpty()) watchAddOpen.value = true  // 首次为空默认展开
    }

    // 抖音登录状态：staffd 已配置才读。
    suspend fun loadDouyinLogin() {
        if (!Conf.staffdConfigured()) return
        // A failed read keeps the previous status, which is null after clear.
        try { dyLogin.value = StudioApp.container.stafd.douyinLoginStatus() } catch (_: Exception) {}
    }
}
