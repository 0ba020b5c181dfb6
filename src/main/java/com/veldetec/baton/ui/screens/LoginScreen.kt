/*
 * Draws a one-page sign-in form and logs in through the cloud client taken from the app container.
 * Email, password, the show-password flag and the error text are kept with rememberSaveable, so
 * they survive recreation; the busy flag uses plain remember. submit checks its inputs
 * synchronously, then runs the login call in a coroutine tied to this composition. The error text
 * and busy flag it writes back drive the error bar and the button on the next recomposition.
 */
package com.veldetec.baton.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.BrandMark
import com.veldetec.baton.ui.components.FieldLabel
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import com.veldetec.baton.ui.theme.welcomeBg
import kotlinx.coroutines.launch
import kotlin.text.isBlank

/**
 * 登录：单页。输邮箱 + 密码 → login。
 */
@Composable
fun LoginScreen() {
    // The client is read from the app container on every recomposition; only the coroutine
    // launched in submit uses it.
    val client: CloudClient = StudioApp.container.cloud

    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var pwVisible by rememberSaveable { mutableStateOf(false) }
    // busy is not saveable on purpose: the coroutine scope below is cancelled when this
    // composition leaves, so after recreation no request is running and busy must start at false.
    var busy by remember { mutableStateOf(false) }
    var err by rememberSaveable { mutableStateOf("") }

    val scope = rememberCoroutineScope()

    // The checks run in order: a running request first, then the service address, then empty
    // fields. Only the first failing check sets err, and no network call is made when any check
    // fails.
    fun submit() {
        // Drops repeated taps while a login is already running.
        if (busy) return
        // With no configured cloud service address, login is refused before any field is checked.
        if (Conf.motuoUrl.isEmpty()) {
            err = "这个安装包没带云端账号服务地址"
            return
        }
        // The email is checked with isBlank, so "   " is rejected, but the password is checked
        // with isEmpty, so a password of only spaces passes and is sent unchanged.
        if (email.isBlank() || password.isEmpty()) {
            err = "填邮箱和密码"
            return
        }
        // Clears the previous failure so an old message does not stay on screen while the new
        // attempt runs.
        err = ""
        // busy is set before launch, so a second tap that arrives before the coroutine starts
        // still stops at the guard above; it also disables the button.
        busy = true
        scope.launch {
            try {
                client.login(email.trim(), password)
            } catch (ex: Exception) {
                // Shows the exception's own message, or the generic failure text when that message
                // is null.
                err = ex.message ?: "登录失败"
            } finally {
                // Runs on both success and failure, so the button becomes usable again whatever
                // the outcome.
                busy = false
            }
        }
    }

    // 整页滚动容器；imePadding 让键盘弹起时给底部留出键盘区域。
    val scroll = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .welcomeBg()
            .verticalScroll(scroll)
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 40.dp, end = 24.dp, bottom = 88.dp)
                .widthIn(max = 400.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // logo 块
            Box(
                modifier = Modifier.shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(16.dp),
                    spotColor = StudioColors.accent.copy(alpha = 0.5f),
                ),
            ) {
                BrandMark(size = 72.dp)
            }
            Text(
                "Studio",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = StudioColors.ink,
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                "把工作交给我，时间还给你",
                fontSize = 14.sp,
                color = StudioColors.muted,
                modifier = Modifier.padding(top = 8.dp),
            )

            // 表单卡：圆角 + 细边 + 阴影
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        spotColor = androidx.compose.ui.graphics.Color(0xFF0F172A).copy(alpha = 0.3f),
                    )
                    .border(1.dp, StudioColors.line, RoundedCornerShape(16.dp))
                    .background(StudioColors.card, RoundedCornerShape(16.dp))
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel("邮箱")
                // The email keyboard type only changes the soft keyboard; it does not validate the
                // address format.
                StudioTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "you@example.com",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )

                FieldLabel("密码", modifier = Modifier.padding(top = 14.dp))
                // The visual transformation and the keyboard type both follow pwVisible, so
                // showing the password also switches away from the password keyboard.
                StudioTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "密码",
                    visualTransformation = if (pwVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (pwVisible) KeyboardType.Text else KeyboardType.Password,
                    ),
                    // 密码显示切换按钮
                    trailing = {
                        IconButton(
                            icon = if (pwVisible) Lc.eyeOff else Lc.eye,
                            size = 32.dp,
                            iconSize = 18.dp,
                            tint = StudioColors.muted,
                            contentDescription = if (pwVisible) "隐藏密码" else "显示密码",
                            onClick = { pwVisible = !pwVisible },
                        )
                    },
                )

                // An empty err means no error; submit resets it to empty at the start of each
                // attempt.
                if (err.isNotEmpty()) {
                    ErrorBar(err, modifier = Modifier.padding(top = 14.dp))
                }

                // The label and enabled state follow busy. submit still checks busy itself, so a
                // click that arrives before the button is disabled is ignored.
                PrimaryButton(
                    text = if (busy) "登录中…" else "登录",
                    onClick = { submit() },
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                )
            }
        }
    }
}
