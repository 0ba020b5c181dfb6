/*
 * Defines the four full-screen secondary pages reached from the Mine tab. Each page registers a
 * back handler and wraps its panel in the private PageScaffold, so the system back key and the
 * on-screen ← arrow both reach the same onClose. All four pages pass flush = true, so their panels
 * control their own horizontal spacing. SubsPage is the only page with lifecycle work: it ties a
 * store refresh to app resume events for as long as the page stays composed.
 */
package com.veldetec.baton.ui.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

/** 我的页的 4 个全屏二级页：订阅与追踪 / 执行动作 / 账号设置 / 自定义功能。
 *  顶部统一 [PageScaffold]（← + 标题），返回键/← 均触发 onClose。 */

/** 订阅与追踪：首次进入加载一次，回到前台时静默刷新。*/
@Composable
fun SubsPage(onClose: () -> Unit, onOpenStock: (StockDetailPayload) -> Unit, onOpenSource: (SourceDetailPayload) -> Unit) {
    // This scope is cancelled when SubsPage leaves composition, so a silent refresh still running
    // at that point is cancelled too.
    val scope = rememberCoroutineScope()
    BackHandler { onClose() }
    // The Unit key runs this effect once each time the page enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { SubsStore.loadOnce() }
    DisposableEffect(Unit) {
        // The onResume callback is not a suspend function, so the refresh is launched in the
        // scope. The returned unregister function is handed to onDispose so the listener does not
        // outlive the page.
        val off = StudioApp.container.resume.onResume { scope.launch { SubsStore.refreshSilent() } }
        onDispose(off)
    }
    PageScaffold("订阅与追踪", onClose, true) { SubsPanel(onOpenStock, onOpenSource) }
}

@Composable
fun ExecPage(onClose: () -> Unit) {
    BackHandler { onClose() }
    PageScaffold("执行动作", onClose, true) { ExecPageContent() }
}

/** 账号设置：内容为 [SettingsPanel]，onOpenBill 打开账单。*/
@Composable
fun AccountSettingsPage(onClose: () -> Unit, onOpenBill: () -> Unit) {
    BackHandler { onClose() }
    PageScaffold("账号设置", onClose, true) { SettingsPanel(onOpenBill) }
}

@Composable
fun CustomPage(onClose: () -> Unit) {
    BackHandler { onClose() }
    PageScaffold("自定义功能", onClose, true) { CustomPageContent() }
}

/** 二级页统一骨架：← + 标题顶条 + 1dp 分隔线 + 可滚动内容区。
 *  [flush] 为 true 时内容不加横向页边距和顶部 4.dp 间距；底部统一留 30.dp。*/
@Composable
private fun PageScaffold(title: String, onBack: () -> Unit, flush: Boolean = false, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        // 顶条：卡片底色，内容让出状态栏高度
        Box(Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 4.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
            // The button and the title are aligned inside the same Box. The title is therefore
            // centred across the full bar width, not in the space to the right of the button.
            IconButton(Lc.chevronLeft, Modifier.align(Alignment.CenterStart), iconSize = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = { onBack() })
            Text(title, Modifier.align(Alignment.Center), color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
        // weight(1f) gives the scroll area all the height left below the bar and divider. The bar
        // stays fixed while only the content scrolls.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // With flush = true the padding is 0 on the sides, 0 on top and 30dp at the
                // bottom. With false it is 14dp on each side, 4dp on top and 30dp at the bottom.
                Column(
                    Modifier.fillMaxWidth().then(if (flush) Modifier else Modifier.padding(horizontal = 14.dp))
                        .padding(top = if (flush) 0.dp else 4.dp, bottom = 30.dp),
                ) { content() }
            }
        }
    }
}
