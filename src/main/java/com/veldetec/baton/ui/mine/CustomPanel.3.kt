package com.veldetec.baton.ui.mine

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.PreferencesPut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the preferences to the cloud, then pushes the times to the digest and holding threads.
private fun savePrefs(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    c: AppContainer,
    prefMsg: MutableState<String>,
    morning: MutableState<String>,
    evening: MutableState<String>,
    amTime: MutableState<String>,
    pmTime: MutableState<String>,
    ) {
    // Ignores a second tap while a save is still running.
    if (busy.value) return
    scope.launch {
    prefMsg.value = ""; busy.value = true
    try {
    val body = PreferencesPut(
    morning_time = morning.value.ifEmpty { "08:00" },
    evening_time = evening.value.ifEmpty { "18:00" },
    stock_am_time = amTime.value.ifEmpty { "08:30" },
    stock_pm_time = pmTime.value.ifEmpty { "12:30" },
    notes_disabled = c.cloud.notesDisabled.value,
    )
    // The cloud save comes first, so every later message still reports the preferences as saved.
    c.cloud.putPreferences(body) // 云端存了，后台接不接得上都算已存
    if (!Conf.staffdConfigured()) { prefMsg.value = "已存。后台没接上，接上后再存一次"; return@launch }
    // A failed thread lookup is caught here so it reads as "saved, backend not connected" instead
    // of a save failure.
    val threads = try {
    c.stafd.listThreads()
    } catch (e: Exception) {
    prefMsg.value = "已存。后台没接上，接上后再存一次"; return@launch
    }
    val digest = threads.firstOrNull { it.scenario == "daily_digest" }?.id
    val holding = threads.firstOrNull { it.scenario == "stock_daily" }?.id
    if (digest == null && holding == null) {
    prefMsg.value = "已存。简报还没连上，连上后再存一次"; return@launch
    }
    // 晨简时间推到简报线程，盘前盘后推到持仓线程
    digest?.let { c.stafd.putThreadSchedule(it, listOf(body.morning_time, body.evening_time)) }
    holding?.let { c.stafd.putThreadSchedule(it, listOf(body.stock_am_time, body.stock_pm_time)) }
    prefMsg.value = when {
    digest != null && holding != null -> "已保存，两路简报都排上了"
    // The else branch is reached only when just the holding thread exists.
    digest != null -> "已保存。持仓还没连上，连上后再存一次"
    else -> "已保存。订阅还没连上，连上后再存一次"
    }
    } catch (e: Exception) {
    // 失败要告诉用户，不能让用户以为改了其实没存上
    prefMsg.value = e.message ?: "保存失败"
    } finally { busy.value = false }
    }
    }

    /**
     * Unlocking asks for the old code first; locking asks for a new code and clears the confirm
     * message.
     */
    private fun flipLock(
    flipMsg: MutableState<String>,
    locked: MutableState<Boolean>,
    codeA: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    codeB: MutableState<Boolean>,
    confirmMsg: MutableState<String>,
    ) {
    flipMsg.value = ""
    if (locked.value) {
    codeA.value = true; statusMsg.value = "" // 要解锁，先验旧口令
    } else {
    codeB.value = true; statusMsg.value = ""; confirmMsg.value = "" // 先定新口令
    }
    }
