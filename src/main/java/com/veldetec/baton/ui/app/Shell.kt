package com.veldetec.baton.ui.app

import com.veldetec.baton.core.cloud.CloudMonitor
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.data.StockDetailPayload
import kotlinx.coroutines.flow.MutableStateFlow

/** Global tab + open-overlay state. */
object Shell {
    /**
     * Declaration order fixes each tab's ordinal and the order of entries, so reordering changes
     * anything that relies on either.
     */
    enum class Tab { Home, Notes, Feed, Mine }

    /**
     * Starts on Home. Setting a value equal to the current one emits nothing, so re-selecting the
     * current tab does not notify collectors.
     */
    val tab = MutableStateFlow(Tab.Home)
    /**
     * Held in a singleton, so this and every flag below persist for the whole process and are
     * shared by every screen; nothing here resets them.
     */
    val chatOpen = MutableStateFlow(false)
    /** Open the task detail sheet for this id. */
    val taskFocus = MutableStateFlow<String?>(null)
    /** Open the note editor for this vault path. */
    val noteFocus = MutableStateFlow<String?>(null)
    /** Screen-internal segmented focus. */
    val seg = MutableStateFlow("feed")
    /** Open the holding detail page for this payload. */
    val stockDetail = MutableStateFlow<StockDetailPayload?>(null)
    /** Open a non-stock source page. */
    val sourceDetail = MutableStateFlow<SourceDetailPayload?>(null)
    /** Open the all-memory overlay. */
    val memoryOpen = MutableStateFlow(false)
    /** Open the cloud-monitor editor for this monitor. */
    val monitorDetail = MutableStateFlow<CloudMonitor?>(null)
    /** Open the folder browser at this location. */
    val fsBrowser = MutableStateFlow<FsBrowseRef?>(null)
    /** Open the log for a PC agent session. */
    val agentSession = MutableStateFlow<AgentSessionRef?>(null)
    /** Open the 我的订阅 overlay. */
    val subsOpen = MutableStateFlow(false)
    /** Open the 华尔街/数据源管理 page. */
    val customOpen = MutableStateFlow(false)
    /** Open the 个股打标 batch executor. */
    val execOpen = MutableStateFlow(false)
    /** Open the account preferences page. */
    val accountSettingsOpen = MutableStateFlow(false)
    /** Open the 我的账号 list. */
    val accountsOpen = MutableStateFlow(false)
    /** Open the 账单集. */
    val billOpen = MutableStateFlow(false)
    /** Open the 需关注 cross-tab list. */
    val attentionOpen = MutableStateFlow(false)
    /** Open the 点我计时 stopwatch page. */
    val timerOpen = MutableStateFlow(false)
}
