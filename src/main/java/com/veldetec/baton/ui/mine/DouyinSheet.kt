/*
 * Shows a bottom sheet for logging in by QR code. When it becomes visible it calls
 * douyinLoginStart, shows the returned QR image, and then calls douyinLoginPoll every 2.5 seconds
 * while the phase is still in progress. A counter drives the polling: each increment of pollGen
 * restarts the effect keyed on it, and that effect runs one poll and then increments the counter
 * again. On phase ok it reloads the login state through SubsStore, waits 1.2 seconds and calls
 * onClose. On expired or error it shows a button that runs the start path again.
 */
package com.veldetec.baton.ui.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.staffd.DouyinLoginPhase
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 抖音扫码登录 sheet：打开后拉取二维码，后台轮询登录状态，phase=ok 时刷新登录态并关掉 sheet。
 */
@Composable
fun DouyinLoginSheet(visible: Boolean, onClose: () -> Unit) {
    val c = StudioApp.container
    val scope = rememberCoroutineScope()
    // Stops start from sending overlapping requests, and disables the retry button while a request
    // is running.
    var busy by remember { mutableStateOf(false) }
    // A null phase means no reply has arrived yet, so the UI shows its placeholder texts.
    var phase by remember { mutableStateOf<DouyinLoginPhase?>(null) }
    // An empty string means there is no image yet, and the QR box shows text instead.
    var qr by remember { mutableStateOf("") }
    // 每次 +1 触发下一轮轮询。
    var pollGen by remember { mutableStateOf(0) }

    // Clears the previous phase and image before fetching, so a retry never shows a stale QR code.
    fun start() {
        if (busy) return
        busy = true
        phase = null
        qr = ""
        scope.launch {
            try {
                val r = c.stafd.douyinLoginStart()
                phase = r
                if (r.qr_data_url != null) qr = r.qr_data_url
                // Polling starts only from a successful start in waiting or scanned. Raising
                // pollGen from 0 to 1 is what first lets the poll effect past its guard.
                if (r.ok && (r.phase == "waiting" || r.phase == "scanned")) {
                    pollGen += 1
                }
            } catch (e: Exception) {
                // A thrown call becomes an error phase so that the retry button appears.
                phase = DouyinLoginPhase(phase = "error", ok = false, error = e.message ?: "出错了")
            } finally {
                busy = false
            }
        }
    }

    // Runs start each time visible turns true.
    LaunchedEffect(visible) { if (visible) start() }

    // Both keys restart this effect. Each pollGen increment begins one new poll cycle, and hiding
    // the sheet cancels a pending delay.
    LaunchedEffect(visible, pollGen) {
        // A pollGen of 0 means start has not yet asked for polling.
        if (!visible || pollGen == 0) return@LaunchedEffect
        val cur = phase ?: return@LaunchedEffect
        // Only these in-progress phases keep the chain going. Any other value ends it.
        if (cur.phase != "waiting" && cur.phase != "scanned" && cur.phase != "starting") return@LaunchedEffect
        delay(2500)
        if (!visible || !isActive) return@LaunchedEffect
        try {
            val r = c.stafd.douyinLoginPoll()
            phase = r
            if (r.qr_data_url != null) qr = r.qr_data_url
            // For example, a poll that returns ok reloads the login state, waits 1200 ms and then
            // closes the sheet without polling again.
            if (r.phase == "ok") {
                SubsStore.loadDouyinLogin()
                // 登录成功：刷新登录态后稍等再关掉。
                delay(1200)
                onClose()
            } else if (r.phase != "expired" && r.phase != "error") {
                pollGen += 1
            }
        } catch (e: Exception) {
            // A failed poll still increments the counter, so the next attempt runs after another
            // 2.5 s using the last known phase.
            pollGen += 1
        }
    }

    // The effects above are declared before this return, so they still react when visible changes.
    if (!visible) return
    BackHandler { onClose() }
    // A tap on the dimmed backdrop closes the sheet.
    Box(
        Modifier.fillMaxSize().background(Color(0x730E1626))
            .clickable(remember { MutableInteractionSource() }, null) { onClose() },
    ) {
        // The panel's empty click handler consumes taps so they do not reach the backdrop and
        // close the sheet.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(StudioColors.card)
                .clickable(remember { MutableInteractionSource() }, null) { }
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .imePadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                Text("扫码登录抖音", color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Box(Modifier.size(30.dp).clip(CircleShape).background(Color(0xFFEEF0F3)).clickable { onClose() }, Alignment.Center) {
                    Icon(Lc.x, "关闭", Modifier.size(14.dp), StudioColors.muted)
                }
            }
            Box(
                Modifier.padding(top = 14.dp, bottom = 6.dp).size(224.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.dp, Color(0xFFEDEFF2), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (qr.isNotEmpty()) {
                    AsyncImage(model = qr, contentDescription = "抖音登录二维码", modifier = Modifier.fillMaxWidth().height(224.dp), contentScale = ContentScale.FillBounds)
                } else {
                    Text(phase?.error ?: "正在打开登录页…", color = StudioColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))
                }
            }
            // Shows the phase text first, then the error, then a placeholder. An empty string
            // falls through to the next choice.
            Text(
                phase?.text?.takeIf { it.isNotEmpty() } ?: phase?.error?.takeIf { it.isNotEmpty() } ?: "出码中…",
                color = if (phase?.phase == "ok") StudioColors.good else StudioColors.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            HintText("用抖音 App 右上角「扫一扫」对准二维码，扫完这页会自己关上。", Modifier.padding(top = 4.dp), align = TextAlign.Center)
            // The button appears only after expiry or failure. While start is running it is
            // disabled and shows the loading label.
            if (phase?.phase == "expired" || phase?.phase == "error") {
                GhostButton(if (busy) "出码中…" else "重新获取", Modifier.padding(top = 10.dp), enabled = !busy) { start() }
            }
        }
    }
}
