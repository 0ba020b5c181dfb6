package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Ignores the tap while a lock change is running, so a second press cannot start a parallel
    // setup.
    if (isSecBusy(secBusy)) return
    scope.launch {
        setSecBusy(secBusy, true)
        setSecMsg(secMsg, "")
        // The lock's current delay is passed through unchanged.
        val err = container.lock.setupLock(pin1Text(pin1), pin2Text(pin2), isBioAvail(bioAvail), container.lock.delay)
        // Busy is cleared before the result is checked, so the form unlocks whether setup failed
        // or succeeded.
        setSecBusy(secBusy, false)
        // A non-empty string from setupLock is the error to show; the typed PINs stay in place so
        // they can be corrected.
        if (err.isNotEmpty()) {
            setSecMsg(secMsg, err)
            return@launch
        }
        setSetupOpen(setupOpen, false)
        setPin1(pin1, "")
        setPin2(pin2, "")
        // The switch and delay are read back from the lock rather than assumed, so the panel
        // matches what was stored.
        setLockOn(lockOn, container.lock.enabled)
        setLockDelay(lockDelay, container.lock.delay)
        setSecMsg(
            secMsg,
            if (container.lock.biometricOn) "已上锁，本机同时聘了生物识别，解锁时可直接用"
            else "已上锁，切后台或重开元问都要先解锁",
        )
    }
}

/**
 * Clears both PINs and the message so reopening the setup starts blank.
 */
private fun cancelSetup(setupOpen: MutableState<Boolean>, secMsg: MutableState<String>, pin1: MutableState<String>, pin2: MutableState<String>) {
    setSetupOpen(setupOpen, false)
    setSecMsg(secMsg, "")
    setPin1(pin1, "")
    setPin2(pin2, "")
}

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
        // As in saveSetup, busy clears before the result is checked.
        setSecBusy(secBusy, false)
        if (err.isNotEmpty()) {
            setSecMsg(secMsg, err)
            return@launch
        }
        // Only a successful removal closes the dialog and clears the PIN.
        setOffOpen(offOpen, false)
        setPin1(pin1, "")
        setLockOn(lockOn, false)
        setSecMsg(secMsg, "应用锁已关")
    }
}

// The delay is only stored while the lock is on.
private fun pickDelay(container: AppContainer, lockOn: MutableState<Boolean>, lockDelay: MutableState<String>, key: String) {
    if (isDelayOpen(lockOn)) {
        container.lock.delay = key
        setLockDelay(lockDelay, key)
    }
}

@Composable
private fun ColumnScope.BleedBlockContent(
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
        PrefSwitch(
            !isLockOn(lockOn),
            !isNotesHidden(notesHidden),
            { flipNotes(scope, notesHidden, container, notesMsg) },
        )
    }
    // An empty message means nothing to show, so no hint row is laid out.
    if (notesMsgText(notesMsg).isNotEmpty()) {
        HintText(notesMsgText(notesMsg), Modifier.padding(top = 4.dp))
    }
}
