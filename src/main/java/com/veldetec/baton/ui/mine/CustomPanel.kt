/*
 * Shows a settings panel with three blocks: a switch that hides or shows the notes entry, an app
 * lock with PIN setup, PIN removal and an auto-lock delay, and four digest times saved to the
 * cloud. CustomPanel owns every piece of state and passes the MutableState holders down, so the
 * sections and helper functions read and write the same values directly. Slow work, such as cloud
 * calls and lock setup or removal, runs in coroutines on one scope tied to the panel. Each helper
 * checks its busy flag on entry. The schedule save stays disabled until the stored times have
 * loaded.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.PreferencesPut
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.FieldLabel
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.OutlineButton
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CustomPanel() {
    // Every section reaches the cloud client, the lock and the thread service through this one
    // container.
    val container = StudioApp.container
    val scope = rememberCoroutineScope()

    // Collecting it as State makes the notes switch redraw whenever the cloud client publishes a
    // new value, including the one written by flipNotes.
    val notesDisabled = container.cloud.notesDisabled.collectAsState()

    // 偏好加载前使用的默认时间
    val morningTime = rememberSaveable { mutableStateOf("08:00") }
    val eveningTime = rememberSaveable { mutableStateOf("18:00") }
    val stockAmTime = rememberSaveable { mutableStateOf("08:30") }
    val stockPmTime = rememberSaveable { mutableStateOf("12:30") }
    // Starts empty so ScheduleSection shows no hint until a save or a failed load writes text
    // here.
    val scheduleMessage = rememberSaveable { mutableStateOf("") }
    // Holds two roles: it marks a save in progress, and it also blocks saving until the stored
    // times have loaded.
    val scheduleSaving = remember { mutableStateOf(false) }
    val notesDialogOpen = remember { mutableStateOf(false) }
    val notesMessage = rememberSaveable { mutableStateOf("") }
    // Stays false until the load effect below asks the lock, so the biometric hint is hidden on
    // the first frames.
    val biometricAvailable = remember { mutableStateOf(false) }
    val showCurrentPin = rememberSaveable { mutableStateOf(false) }
    val showNewPin = rememberSaveable { mutableStateOf(false) }
    val newPin = rememberSaveable { mutableStateOf("") }
    val confirmPin = rememberSaveable { mutableStateOf("") }
    val currentPin = rememberSaveable { mutableStateOf("") }
    val pinDialogOpen = remember { mutableStateOf(false) }
    // Taken from the lock once, when the panel first composes; after that only saveSetup and
    // doDisable change it.
    val lockEnabled = remember { mutableStateOf(container.lock.enabled) }
    // Holds the lock's delay key, which DelaySegment compares against "now", "60" and "300".
    val lockDelay = remember { mutableStateOf(container.lock.delay) }

    // 从云端读取已保存的时间偏好，空值回落到默认值；随后刷新生物识别可用性。
    LaunchedEffect(Unit) {
        // Saving stays blocked until the stored times have loaded, so defaults never overwrite them.
        scheduleSaving.value = true
        try {
            // Any field that comes back empty keeps its default. For example, an empty
            // stock_pm_time still shows 12:30.
            val resp = container.cloud.getPreferences()
            morningTime.value = resp.morning_time.ifEmpty { "08:00" }
            eveningTime.value = resp.evening_time.ifEmpty { "18:00" }
            stockAmTime.value = resp.stock_am_time.ifEmpty { "08:30" }
            stockPmTime.value = resp.stock_pm_time.ifEmpty { "12:30" }
            // Saving is only unblocked on this success path.
            scheduleSaving.value = false
        } catch (e: Exception) {
            // 读取失败：提示用户，保存保持禁用，避免默认值覆盖云端时间
            scheduleMessage.value = "没读到已存的时间，暂不能保存，稍后重开再试"
        }
        // Runs after the try block whether or not the load succeeded, so the biometric check does
        // not depend on the cloud.
        biometricAvailable.value = container.lock.biometricAvailable()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BleedBlock {
            // Arguments bind by position. notesDisabled sets the switch position, and
            // notesDialogOpen is both the switch's disabled flag and flipNotes' busy flag.
            NotesSection(scope, notesMessage, container, notesDisabled, notesDialogOpen)
        }

        SectionGap()

        BleedBlock {
            // Arguments bind by position. currentPin holds the status text, showNewPin opens the
            // removal form, newPin and confirmPin are the two PIN fields, showCurrentPin opens the
            // setup form and pinDialogOpen is the busy flag.
            SecuritySection(
                container,
                currentPin,
                showNewPin,
                newPin,
                showCurrentPin,
                confirmPin,
                lockEnabled,
                pinDialogOpen,
                biometricAvailable,
                scope,
                lockDelay
            )
        }

        SectionGap()

        BleedBlock {
            // scheduleSaving is passed as the busy flag, so the load gate and an in-flight save
            // disable the same button.
            ScheduleSection(
                scope,
                scheduleMessage,
                morningTime,
                eveningTime,
                stockAmTime,
                stockPmTime,
                container,
                scheduleSaving
            )
        }
    }
}

/** 出刊时间：订阅简报（早刊/晚刊）+ 持仓股简报（早报/午报），保存后推到线程排期。 */
@Composable
private fun ColumnScope.ScheduleSection(
    scope: CoroutineScope,
    status: MutableState<String>,
    morning: MutableState<String>,
    evening: MutableState<String>,
    amTime: MutableState<String>,
    pmTime: MutableState<String>,
    container: AppContainer,
    saving: MutableState<Boolean>,
) {
    Text(
        "\u51fa\u520a\u65f6\u95f4",
        color = StudioColors.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    HintText(
        "\u5230\u70b9\u81ea\u52a8\u51fa\u520a\uff0c\u653e\u5728\u300c\u7b80\u62a5\u300d\u9875\u3002\u9ed8\u8ba4\u65f6\u95f4\u968f\u65f6\u6539\u3002",
        Modifier.padding(top = 4.dp),
    )

    Text(
        "\u8ba2\u9605\u7b80\u62a5",
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        color = StudioColors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // The two weighted columns split the row evenly, with a 10dp gap between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            FieldLabel("\u65e9\u520a\uff08\u9ed8\u8ba4 08:00\uff09")
            // TimeField hands back text that is already formatted, so the state always holds
            // digits with at most one colon.
            TimeField(morning.value, { morning.value = it })
        }
        Column(modifier = Modifier.weight(1f)) {
            FieldLabel("\u665a\u520a\uff08\u9ed8\u8ba4 18:00\uff09")
            TimeField(evening.value, { evening.value = it })
        }
    }

    Text(
        "\u6301\u4ed3\u80a1\u7b80\u62a5",
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        color = StudioColors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            FieldLabel("\u65e9\u62a5\uff08\u9ed8\u8ba4 08:30\uff09")
            TimeField(amTime.value, { amTime.value = it })
        }
        Column(modifier = Modifier.weight(1f)) {
            FieldLabel("\u5348\u62a5\uff08\u9ed8\u8ba4 12:30\uff09")
            TimeField(pmTime.value, { pmTime.value = it })
        }
    }

    // Enabled only while saving is false. That covers both a running save and a load that has not
    // finished or has failed.
    PrimaryButton(
        "\u4fdd\u5b58",
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        !saving.value,
        onClick = { savePrefs(scope, saving, container, status, morning, evening, amTime, pmTime) },
    )
    // Nothing is shown until a save or a failed load sets a message.
    if (status.value.isNotEmpty()) {
        HintText(status.value, Modifier.padding(top = 4.dp))
    }
}

/**
 * These helpers read or write a state's value and do nothing else. Callers pass whichever state
 * they need, so a helper's name does not limit which state it touches.
 */
private fun pin1Text(state: MutableState<String>): String {
    return state.value
}

private fun pin2Text(state: MutableState<String>): String {
    return state.value
}

private fun notesMsgText(state: MutableState<String>): String {
    return state.value
}

private fun firstPassword(state: MutableState<String>): String {
    return state.value
}

private fun secondPassword(state: MutableState<String>): String {
    return state.value
}

private fun isSecBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isNotesBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNotesBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun delayText(state: MutableState<String>): String {
    return state.value
}

private fun isBioAvail(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSetupOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isDelayOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLockOn(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isNotesHidden(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOffOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun errorMessage(state: MutableState<String>): String {
    return state.value
}

private fun isAutoLockOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDisabling(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * 学习随笔入口开关。关掉 → 底栏不显示笔记入口；再次切换则重新显示。
 */
private fun flipNotes(
    scope: CoroutineScope,
    notesBusy: MutableState<Boolean>,
    container: AppContainer,
    notesMsg: MutableState<String>,
) {
    // Returns at once while a save runs. The same flag disables the switch in NotesSection.
    if (isNotesBusy(notesBusy)) return
    scope.launch {
        setNotesBusy(notesBusy, true)
        setNotesMsg(notesMsg, "")
        // True means the entry is hidden now, so this click shows it again. The value saved is the
        // opposite of this one.
        val turningOn = container.cloud.notesDisabled.value
        try {
            container.cloud.saveNotesDisabled(!turningOn)
            // The message names the new state. For example, a current value of false saves true
            // and reports that the entry is now hidden.
            setNotesMsg(
                notesMsg,
                if (!turningOn) "已关闭，底栏不显示笔记入口" else "已开启，底栏显示笔记入口",
            )
        } catch (e: Exception) {
            // On failure the cloud value is not changed, so the switch keeps its old position.
            setNotesMsg(notesMsg, e.message ?: "没存上，再试一次")
        } finally {
            // Runs after both success and failure, so the switch always becomes usable again.
            setNotesBusy(notesBusy, false)
        }
    }
}

/**
 * Same pattern as the helpers above: each reads or writes a single value and nothing else.
 */
private fun hasBiometric(state: MutableState<Boolean>): Boolean = state.value
private fun isSettingUp(state: MutableState<Boolean>): Boolean = state.value
private fun isDisabling(state: MutableState<Boolean>): Boolean = state.value
private fun isLockOn(state: State<Boolean>): Boolean = state.value
private fun setSecMsg(state: MutableState<String>, s: String) { state.value = s }
private fun setPin1(state: MutableState<String>, s: String) { state.value = s }
private fun setPin2(state: MutableState<String>, s: String) { state.value = s }
private fun setLockDelay(state: MutableState<String>, s: String) { state.value = s }
private fun setFirstPassword(state: MutableState<String>, s: String) { state.value = s }
private fun setSecondPassword(state: MutableState<String>, s: String) { state.value = s }
private fun setNotesMsg(state: MutableState<String>, s: String) { state.value = s }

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
    // Ignores the click while a save or the initial load holds the flag.
    if (busy.value) return
    scope.launch {
    // Clears the old message before the new attempt, so a stale result never shows during the
    // save.
    prefMsg.value = ""; busy.value = true
    try {
    // An empty field falls back to its default. notes_disabled carries the current value, so
    // saving times does not change the notes switch.
    val body = PreferencesPut(
    morning_time = morning.value.ifEmpty { "08:00" },
    evening_time = evening.value.ifEmpty { "18:00" },
    stock_am_time = amTime.value.ifEmpty { "08:30" },
    stock_pm_time = pmTime.value.ifEmpty { "12:30" },
    notes_disabled = c.cloud.notesDisabled.value,
    )
    c.cloud.putPreferences(body) // 云端存了，后台接不接得上都算已存
    // return@launch still goes through the finally block below, so the busy flag is reset on every
    // early exit.
    if (!Conf.staffdConfigured()) { prefMsg.value = "已存。后台没接上，接上后再存一次"; return@launch }
    // A failure to list threads is handled here rather than by the outer catch, so the user is
    // told the times were saved.
    val threads = try {
    c.stafd.listThreads()
    } catch (e: Exception) {
    prefMsg.value = "已存。后台没接上，接上后再存一次"; return@launch
    }
    // Takes the first thread whose scenario matches. A missing scenario leaves its id null, and
    // that thread is not updated.
    val digest = threads.firstOrNull { it.scenario == "daily_digest" }?.id
    val holding = threads.firstOrNull { it.scenario == "stock_daily" }?.id
    if (digest == null && holding == null) {
    prefMsg.value = "已存。简报还没连上，连上后再存一次"; return@launch
    }
    // 晨简时间推到简报线程，盘前盘后推到持仓线程
    digest?.let { c.stafd.putThreadSchedule(it, listOf(body.morning_time, body.evening_time)) }
    // If the digest push throws, this push is skipped. The outer catch then reports the error,
    // although the preferences are already stored.
    holding?.let { c.stafd.putThreadSchedule(it, listOf(body.stock_am_time, body.stock_pm_time)) }
    // Both null has already returned above, so this covers three cases: both found, only digest,
    // or only holding.
    prefMsg.value = when {
    digest != null && holding != null -> "已保存，两路简报都排上了"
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
     * Called by the lock switch. It opens the PIN removal form when the lock is on and the setup
     * form when it is off, clearing the fields that form uses.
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
    // locked is the lock's on flag, and codeA and codeB are the flags that open the removal and
    // setup forms.
    if (locked.value) {
    codeA.value = true; statusMsg.value = "" // 要解锁，先验旧口令
    } else {
    codeB.value = true; statusMsg.value = ""; confirmMsg.value = "" // 先定新口令
    }
    }

/**
 * Turns the lock on with the two PINs entered. It passes whether biometrics are available and
 * keeps the current delay.
 */
private fun saveSetup(
    scope: CoroutineScope,
    secBusy: MutableState<Boolean>,
    container: AppContainer,
    secMsg: MutableState<String>,
    pin1: MutableState<String>,
    pin2: MutableState<String>,
    bioAvail: MutableState<Boolean>,
    setupOpen: MutableState<Boolean>,
    lockOn: MutableState<Boolean>,
    lockDelay: MutableState<String>,
) {
    if (isSecBusy(secBusy)) return
    scope.launch {
        setSecBusy(secBusy, true)
        setSecMsg(secMsg, "")
        // setupLock reports failure as a non-empty string and success as an empty one. The text is
        // shown as it is.
        val err = container.lock.setupLock(pin1Text(pin1), pin2Text(pin2), isBioAvail(bioAvail), container.lock.delay)
        // The busy flag is cleared before the result is checked, so the buttons come back on both
        // paths.
        setSecBusy(secBusy, false)
        if (err.isNotEmpty()) {
            setSecMsg(secMsg, err)
            return@launch
        }
        setSetupOpen(setupOpen, false)
        setPin1(pin1, "")
        setPin2(pin2, "")
        // The on flag and the delay are read back from the lock rather than assumed, so the panel
        // matches what the lock stored.
        setLockOn(lockOn, container.lock.enabled)
        setLockDelay(lockDelay, container.lock.delay)
        // The message depends on whether the lock actually turned biometrics on, not on whether
        // the device supports them.
        setSecMsg(
            secMsg,
            if (container.lock.biometricOn) "已上锁，本机同时聘了生物识别，解锁时可直接用"
            else "已上锁，切后台或重开元问都要先解锁",
        )
    }
}

/**
 * Only closes the form and wipes the message and both PINs. The lock is not called.
 */
private fun cancelSetup(setupOpen: MutableState<Boolean>, secMsg: MutableState<String>, pin1: MutableState<String>, pin2: MutableState<String>) {
    setSetupOpen(setupOpen, false)
    setSecMsg(secMsg, "")
    setPin1(pin1, "")
    setPin2(pin2, "")
}

/**
 * Removes the lock after checking the PIN. A non-empty error string leaves the form open, with the
 * PIN still entered.
 */
private fun doDisable(
    scope: CoroutineScope,
    secBusy: MutableState<Boolean>,
    container: AppContainer,
    secMsg: MutableState<String>,
    pin1: MutableState<String>,
    offOpen: MutableState<Boolean>,
    lockOn: MutableState<Boolean>,
) {
    if (isSecBusy(secBusy)) return
    scope.launch {
        setSecBusy(secBusy, true)
        setSecMsg(secMsg, "")
        val err = container.lock.removeLock(pin1Text(pin1))
        setSecBusy(secBusy, false)
        if (err.isNotEmpty()) {
            setSecMsg(secMsg, err)
            return@launch
        }
        setOffOpen(offOpen, false)
        setPin1(pin1, "")
        // Set directly to false rather than read back from the lock, unlike saveSetup.
        setLockOn(lockOn, false)
        setSecMsg(secMsg, "应用锁已关")
    }
}

// The delay is only stored while the lock is on.
private fun pickDelay(container: AppContainer, lockOn: MutableState<Boolean>, lockDelay: MutableState<String>, key: String) {
    // The flag passed in is the lock-on state, so a pick made while the lock is off changes
    // neither the lock nor the panel.
    if (isDelayOpen(lockOn)) {
        container.lock.setDelay(key)
        setLockDelay(lockDelay, key)
    }
}

/**
 * Shows the notes title and hint, a switch for the notes entry, and the last notes message.
 */
@Composable
private fun ColumnScope.NotesSection(
    scope: CoroutineScope,
    notesMsg: MutableState<String>,
    container: AppContainer,
    lockOn: State<Boolean>,
    notesHidden: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("笔记", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            HintText("只藏入口，笔记还在云端。", Modifier.padding(top = 4.dp))
        }
        // The switch is on when the entry is not hidden. It is greyed out and ignores taps while
        // the flag passed as notesHidden is true.
        PrefSwitch(
            !isLockOn(lockOn),
            !isNotesHidden(notesHidden),
            { flipNotes(scope, notesHidden, container, notesMsg) },
        )
    }
    if (notesMsgText(notesMsg).isNotEmpty()) {
        HintText(notesMsgText(notesMsg), Modifier.padding(top = 4.dp))
    }
}

// Security section: app-lock switch, password setup and disable rows,
// auto-lock delay picker and the status message.
@Composable
private fun ColumnScope.SecuritySection(
    container: AppContainer,
    messageState: MutableState<String>,
    disablingState: MutableState<Boolean>,
    firstState: MutableState<String>,
    settingUpState: MutableState<Boolean>,
    secondState: MutableState<String>,
    autoLockState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    biometricState: MutableState<Boolean>,
    scope: CoroutineScope,
    delayState: MutableState<String>,
) {
    // The title column takes all the spare width, which pushes the lock switch to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("安全 · 应用锁", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            HintText("打开要先解锁，后台放久了自动上锁。", modifier = Modifier.padding(top = 4.dp))
        }
        // Shows the lock's on state and disables the switch while a setup or removal is running.
        PrefSwitch(isAutoLockOn(autoLockState), !isBusy(busyState)) {
            flipLock(messageState, autoLockState, disablingState, firstState, settingUpState, secondState)
        }
    }

    // The setup form takes priority, so if both form flags are true only setup is shown.
    if (isSettingUp(settingUpState)) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keeps digits only, up to six. For example, pasting "12a3456789" stores "123456". The
            // placeholder gives the four-digit minimum.
            StudioTextField(
                value = firstPassword(firstState),
                onValueChange = { setFirstPassword(firstState, it.filter(Char::isDigit).take(6)) },
                placeholder = "输入 4~6 位数字密码",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            )
            StudioTextField(
                value = secondPassword(secondState),
                onValueChange = { setSecondPassword(secondState, it.filter(Char::isDigit).take(6)) },
                placeholder = "再输一遍",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            )
            // The hint depends only on device support. Whether biometrics are actually turned on
            // is decided inside setupLock.
            if (hasBiometric(biometricState)) {
                HintText("支持指纹/面容，亮屏自动弹验证，不行就输密码。")
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Passes the current delay state so saveSetup can refresh it from the lock on
                // success.
                Box(Modifier.weight(1f)) { PrimaryButton("上锁", enabled = !isBusy(busyState)) { saveSetup(scope, busyState, container, messageState, firstState, secondState, biometricState, settingUpState, autoLockState, delayState) } }
                Box(Modifier.weight(1f)) { OutlineButton("取消", modifier = Modifier.fillMaxWidth()) { cancelSetup(settingUpState, messageState, firstState, secondState) } }
            }
        }
    } else if (isDisabling(disablingState)) {
        // Removal needs only one PIN, which reuses the first PIN field.
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            StudioTextField(
                value = firstPassword(firstState),
                onValueChange = { setFirstPassword(firstState, it.filter(Char::isDigit).take(6)) },
                placeholder = "输密码关闭应用锁",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            )
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { PrimaryButton("关闭应用锁", enabled = !isBusy(busyState)) { doDisable(scope, busyState, container, messageState, firstState, disablingState, autoLockState) } }
                // Cancelling only closes the form and leaves the typed PIN and any message in
                // place.
                Box(Modifier.weight(1f)) { OutlineButton("取消", modifier = Modifier.fillMaxWidth()) { setDisabling(disablingState, false) } }
            }
        }
    }

    // The delay picker is hidden while the setup form is open, even if the lock is already on.
    if (isAutoLockOn(autoLockState) && !isSettingUp(settingUpState)) {
        Text("切后台后多久自动上锁", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp), color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // pickDelay checks the lock-on flag again, so a pick only takes effect while the lock is
        // on.
        DelaySegment(delayText(delayState)) { pickDelay(container, autoLockState, delayState, it) }
    }

    // One message slot serves setup, removal and toggling, so each new result replaces the one
    // before.
    if (errorMessage(messageState).isNotEmpty()) {
        HintText(errorMessage(messageState), modifier = Modifier.padding(top = 4.dp))
    }
}

/** 开关：46×28 胶囊+白圆钮，开=强调色，关=描边灰；enabled=false → 不响应+半透明 */
@Composable
private fun PrefSwitch(checked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // 2dp matches the 2dp gap above and below the 24dp knob in the 28dp track. 18dp moves the knob
    // toward the right end over 200ms.
    val knob by animateDpAsState(
        targetValue = if (checked) 18.dp else 2.dp,
        animationSpec = tween(200),
        label = "pref-knob",
    )
    // Kept across recompositions so the clickable keeps a single interaction source. With
    // indication set to null, taps show no ripple.
    val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
    // Keyed on onClick, so a new callback from the caller replaces the remembered lambda.
    val toggle = androidx.compose.runtime.remember(onClick) {
        { onClick() }
    }
    // The 99dp corner radius is more than half of the 28dp height, so the ends form full
    // semicircles.
    Box(
        modifier = Modifier
            .size(width = 46.dp, height = 28.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(99.dp))
            .background(if (checked) StudioColors.accent else StudioColors.line)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = toggle,
            ),
    ) {
        // CenterStart keeps the knob centred vertically, and the offset alone sets its horizontal
        // position.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = knob, y = 0.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** 三段分段按钮（card 底 + line 描边；选中=accentSoft+accent）；value: "now"/"60"/"300" */
@Composable
private fun DelaySegment(value: String, onChange: (String) -> Unit) {
    // The first item of each pair is the key compared against value and passed to onChange; the
    // second is the label.
    val options = listOf("now" to "立即", "60" to "1 分钟", "300" to "5 分钟")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(10.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A value that matches none of the three keys leaves every option unselected.
        options.forEach { (v, label) ->
            val selected = value == v
            // Created inside the loop, so each option keeps its own interaction source. This works
            // because the list is fixed in length and order.
            val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
            // Keyed on both the callback and the option key, so each option reports its own key.
            val pick = androidx.compose.runtime.remember(onChange, v) {
                { onChange(v) }
            }
            // The three options each take equal width. Only the selected one gets the soft accent
            // background.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) StudioColors.accentSoft else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null, onClick = pick)
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) StudioColors.accent else StudioColors.muted,
                    fontSize = 13.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

// Numeric time input: keeps up to four digits and inserts a colon after the first two.
@Composable
private fun TimeField(v: String, onChange: (String) -> Unit) {
    // Keyed on onChange, so the formatter always calls the latest callback.
    val norm = remember(onChange) { { s: String ->
        val digits = s.filter { it.isDigit() }.take(4)
        // Two digits or fewer stay as they are. More get a colon after the second: "0830" becomes
        // "08:30" and "083" becomes "08:3". Text that already has a colon is stripped to digits
        // first, so the colon is never doubled.
        val formatted = if (digits.length < 3) digits else digits.substring(0,2) + ":" + digits.substring(2)
        onChange(formatted)
    } }
    // Passes "08:00" as the fourth argument, and the number keyboard only offers digits.
    StudioTextField(v, norm, Modifier.fillMaxWidth(), "08:00", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}
