/*
 * Draws the app lock screen and drives its unlock flows: digits typed into a 1dp hidden text field
 * fill a row of dots and, after a 450ms pause, are checked through the lock's PIN unlock. A wrong
 * PIN clears the input, shows an error line and runs a shake animation on the dots. When
 * biometrics are on, the system prompt opens once on its own and can be reopened from a button. A
 * "forgot password" link asks for confirmation, then wipes local chat and notes data and logs out
 * of the cloud account.
 */
package com.veldetec.baton.ui.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.theme.StudioColors
import com.veldetec.baton.ui.theme.welcomeBg
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用锁屏：输入 PIN 解锁，开了生物识别时也可用生物识别解锁。
 */
@Composable
fun LockScreen() {
    val lock = StudioApp.container.lock
    // pin, err and bioOffered use rememberSaveable, so they survive activity recreation such as
    // rotation. busy uses plain remember and resets to false when the activity is recreated.
    var pin by rememberSaveable { mutableStateOf("") }
    var err by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Both LaunchedEffect(Unit) blocks run again whenever the composable is recreated. Because
    // this flag is saved, the automatic biometric prompt appears only once per lock session.
    var bioOffered by rememberSaveable { mutableStateOf(false) }
    // Holds a horizontal offset in pixels, applied to the dot row through graphicsLayer. It rests
    // at 0 and moves only during the wrong-PIN animation.
    val shake = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    // Null when no FragmentActivity is found in the context chain. It is passed to the unlock call
    // as it is.
    val activity = activityForBio()

    // 打开即进入可输入：唤起键盘，不用先点。
    LaunchedEffect(Unit) { requester.requestFocus() }

    // 开了生物识别就自动弹一次系统生物识别面板。
    LaunchedEffect(Unit) {
        if (lock.biometricOn && !bioOffered) {
            bioOffered = true
            // Waits 350ms before opening the biometric prompt.
            delay(350)
            lock.unlockWithBiometric(activity) { }
        }
    }

    // The busy flag drops any call made while a check is still running, so two debounced submits
    // cannot overlap. busy is cleared before the result is handled, so the next attempt is
    // accepted right away.
    fun submit(p: String) {
        if (busy) return
        busy = true
        scope.launch {
            val ok = lock.unlockWithPin(p)
            busy = false
            if (!ok) {
                err = true
                pin = ""
                // 输错时左右抖动一下
                scope.launch {
                    // Swings through -7, 6, -4, 3 and back to 0 pixels, taking 4×80 + 60 = 380ms
                    // in total.
                    shake.animateTo(-7f, tween(80)); shake.animateTo(6f, tween(80))
                    shake.animateTo(-4f, tween(80)); shake.animateTo(3f, tween(80))
                    shake.animateTo(0f, tween(60))
                }
            }
        }
    }

    // The whole screen is clickable without a ripple. Any tap refocuses the hidden field and
    // brings the keyboard back.
    Box(
        Modifier
            .fillMaxSize()
            .welcomeBg()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { requester.requestFocus() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // logo：渐变圆角方块 + 白色 S
            Box(
                Modifier.size(46.dp).background(
                    Brush.linearGradient(listOf(StudioColors.accent, StudioColors.accentDeep)),
                    androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text("S", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text("Studio 已锁定", Modifier.padding(top = 12.dp), color = StudioColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("输入密码解锁", Modifier.padding(top = 4.dp), color = StudioColors.muted, fontSize = 13.5.sp)

            // PIN 圆点：点击唤起键盘，输错时随 shake 左右移动。
            Row(
                Modifier
                    .padding(top = 20.dp)
                    .graphicsLayer { translationX = shake.value }
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { requester.requestFocus() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Examples: "" gives 4 cells, "12" gives 4 cells with 2 filled, and "12345" gives
                // 5 cells. The input is capped at 6 digits, so there are never more than 6 cells.
                val cells = if (pin.isEmpty()) 4 else maxOf(4, pin.length) // 至少 4 格，位数更多时按位数增加
                repeat(cells) { i ->
                    Box(
                        Modifier.size(12.dp)
                            .background(if (i < pin.length) StudioColors.accent else StudioColors.line, CircleShape),
                    )
                }
            }
            // Stays visible until the next non-empty input clears it.
            if (err) Text("密码不对", Modifier.padding(top = 12.dp), color = StudioColors.bad, fontSize = 13.sp)

            // 1dp 的隐藏输入框，承接数字键盘输入。
            BasicTextField(
                value = pin,
                onValueChange = {
                    val v = it.filter(Char::isDigit).take(6)
                    if (v.isNotEmpty()) err = false
                    pin = v
                    // 静默解锁：键入防抖 450ms 后自动解，不等按键；输错再抖。
                    if (v.length in 4..6 && v.length == it.length) {
                        // Each keystroke schedules its own delayed check. If the user types "1234"
                        // and then "5" within 450ms, the first coroutine sees pin != "1234" and
                        // skips, and only "12345" is submitted. Input that had characters removed
                        // is never auto-submitted. For example, pasting "1234567" keeps "123456",
                        // but since 6 ≠ 7 nothing is sent.
                        scope.launch { delay(450); if (pin == v) submit(v) }
                    }
                },
                modifier = Modifier.size(1.dp).focusRequester(requester),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )

            // Offers a manual retry of the biometric prompt, shown only while biometric unlock is
            // on.
            if (lock.biometricOn) {
                Row(
                    Modifier
                        .padding(top = 22.dp)
                        .background(Color(0x145C56EC), RoundedCornerShape(10.dp))
                        .clickable { lock.unlockWithBiometric(activity) { } }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Has no content description; the text next to it labels the button.
                    Icon(Lc.fingerprint, null, Modifier.size(18.dp), tint = StudioColors.accent)
                    Text("生物解锁", color = StudioColors.accent, fontSize = 14.sp)
                }
            }

            // 忘记密码：确认后清空本机数据并退出登录。
            Text(
                "忘记密码？",
                Modifier
                    .padding(top = 26.dp)
                    .clickable {
                        scope.launch {
                            // Suspends until the dialog is answered and returns true only when the
                            // destructive action is confirmed.
                            val ok = Confirm.appConfirm(
                                title = "忘记应用锁密码？",
                                message = "只能清空本机数据并退出登录。云端的数据都还在（笔记、对话、订阅），重新登录就回来；这台设备上还没同步出去的本地草稿会丢。",
                                confirmText = "清空并退出",
                                danger = true,
                            )
                            if (ok) {
                                // Runs only after confirmation. It clears the local chat and notes
                                // stores, then logs out of the cloud account.
                                StudioApp.container.chat.wipeLocal()
                                StudioApp.container.notes.wipeLocal()
                                StudioApp.container.cloud.logout()
                            }
                        }
                    },
                color = StudioColors.muted,
                fontSize = 13.sp,
            )
        }
    }
}

/** 从 Compose 环境找到宿主 Activity（含 ContextWrapper 解包），供生物识别解锁用。 */
@Composable
private fun activityForBio(): FragmentActivity? {
    // LocalContext may be a wrapper around the activity. The loop follows baseContext until it
    // finds a FragmentActivity or reaches a context that is not a ContextWrapper.
    var ctx: Context = LocalContext.current
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when no FragmentActivity is in the chain. Callers get null.
    return null
}
