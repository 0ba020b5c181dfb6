package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.OutlineButton
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope

// Bleed block content: app-lock switch, password setup and disable rows,
// auto-lock delay picker and the status message.
@Composable
internal fun ColumnScope.BleedBlockContent(
    container: AppContainer,
    messageState: MutableState<String>,
    disablingState: MutableState<Boolean>,
    firstState: MutableState<String>,
    settingUpState: MutableState<Boolean>,
    secondState: MutableState<String>,
    autoLockState: MutableState<Boolean>,
    delayState: MutableState<String>,
    busyState: MutableState<Boolean>,
    biometricState: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("安全 · 应用锁", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            HintText("打开要先解锁，后台放久了自动上锁。", modifier = Modifier.padding(top = 4.dp))
        }
        // The switch is disabled while busyState is true, like the confirm buttons below.
        PrefSwitch(isAutoLockOn(autoLockState), !isBusy(busyState)) {
            flipLock(messageState, autoLockState, disablingState, firstState, settingUpState, secondState)
        }
    }

    // Setup takes precedence over disabling: if both flags are set, only the setup form shows.
    if (isSettingUp(settingUpState)) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke drops non-digits and then keeps the first 6 characters, so pasting
            // "12a345678" leaves "123456".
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
            // The biometric hint shows only when biometricState is true; the password fields
            // appear either way.
            if (hasBiometric(biometricState)) {
                HintText("支持指纹/面容，亮屏自动弹验证，不行就输密码。")
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the confirm button checks busyState; Cancel stays tappable while busy.
                Box(Modifier.weight(1f)) { PrimaryButton("上锁", enabled = !isBusy(busyState)) { saveSetup(scope, busyState, container, messageState, firstState, secondState, biometricState, settingUpState, autoLockState, delayState) } }
                Box(Modifier.weight(1f)) { OutlineButton("取消", modifier = Modifier.fillMaxWidth()) { cancelSetup(settingUpState, messageState, firstState, secondState) } }
            }
        }
    } else if (isDisabling(disablingState)) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This field reuses firstState from the setup form's first field, so digits typed in
            // one appear in the other.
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
                Box(Modifier.weight(1f)) { OutlineButton("取消", modifier = Modifier.fillMaxWidth()) { setDisabling(disablingState, false) } }
            }
        }
    }

    // The delay picker hides while the setup form is open, even if auto-lock is already on.
    if (isAutoLockOn(autoLockState) && !isSettingUp(settingUpState)) {
        Text("切后台后多久自动上锁", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp), color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        DelaySegment(delayText(delayState)) { pickDelay(container, autoLockState, delayState, it) }
    }

    // The hint row is shown only when the message is non-empty.
    if (errorMessage(messageState).isNotEmpty()) {
        HintText(errorMessage(messageState), modifier = Modifier.padding(top = 4.dp))
    }
}
