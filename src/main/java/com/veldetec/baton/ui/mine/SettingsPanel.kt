/*
 * Renders the settings screen: a monthly budget block, a balance and account block, and a footer
 * line. When the panel enters composition it fetches the balance and then the quota from
 * `container.cloud`, and seeds the budget field from the quota. Saving a budget parses the field,
 * calls `saveQuota`, and replaces the shown quota with the returned view. `budgetEdit` and
 * `budgetMsg` are saveable, so they survive recreation; `quota`, `balance` and `busy` reset and
 * are fetched again. Plain logout acts at once, while the all-devices logout first waits for a
 * confirmation dialog.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.components.ActionBtn
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

/**
 * 设置面板：小元的预算（本月已花、进度条、预算编辑），余额与账单入口，登录账号与登出。
 */
@androidx.compose.runtime.Composable
fun SettingsPanel(onOpenBill: () -> Unit) {
    // Shared dependencies come from the app-wide container, which holds the cloud client, the user
    // flow and the context used for toasts.
    val container = StudioApp.container
    // Coroutines for saving and for the all-devices logout are tied to this composition and are
    // cancelled when the panel leaves it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The email row recomposes whenever the cloud user flow emits, for example after a logout
    // clears the user.
    val user by container.cloud.user.collectAsState()

    // 本月配额
    var quota by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<com.veldetec.baton.core.cloud.QuotaView?>(null) }
    // 预算输入框内容
    var budgetEdit by rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    // 正在保存预算
    var busy by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // An empty string hides the message row under the budget editor.
    var budgetMsg by rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    // 小元余额
    var balance by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Double?>(null) }

    // The `Unit` key runs this once each time the panel enters composition; only the quota step is
    // wrapped in `runCatching`, so a quota failure leaves `quota` null and the field unchanged.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // 先取余额，再取配额并回填预算输入框（配额失败时忽略）
        balance = container.cloud.llmBalance()
        runCatching {
            quota = container.cloud.fetchQuota()
            // A budget of 0 or less means no limit and shows as an empty field; a positive one is
            // rounded to whole yuan, so 499.6 shows as "500".
            budgetEdit = quota?.let { if (it.monthly_budget > 0) "%.0f".format(it.monthly_budget) else "" } ?: ""
        }
    }

    // ——— 块 1：小元的预算 ———
    BleedBlock {
        Text("小元的预算", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

        Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("本月已花", color = StudioColors.muted, fontSize = 13.sp)
                Spacer(Modifier.width(10.dp))
                Text(
                    when {
                        // A dash is shown until the quota has loaded.
                        quota == null -> "—"
                        else -> "¥" + money(quota!!.month_spent) +
                            if (quota != null && quota!!.monthly_budget > 0) " / 预算 ¥" + money(quota!!.monthly_budget)
                            else " / 不限"
                    },
                    color = Color(0xFF111827), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // 预算进度条
            if (quota != null && quota!!.monthly_budget > 0) {
                // The percentage is capped at 100 and scaled to a fraction for `fillMaxWidth`, so
                // pct 45 gives 0.45 and pct 130 gives 1.0.
                val frac = quota!!.pct.coerceAtMost(100.0).toFloat() / 100f
                Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(6.dp)
                    .clip(RoundedCornerShape(3.dp)).background(StudioColors.line)) {
                    // The colour test uses the uncapped pct, so the bar turns amber from 80
                    // upward, including when spending is over budget.
                    Box(modifier = Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(if (quota!!.pct >= 80) Color(0xFFD97706) else StudioColors.accent))
                }
            }
            // The blocked notice follows the server's flag alone and does not depend on the budget
            // value shown above it.
            if (quota != null && quota!!.blocked) {
                Text("这个月预算用完了，新任务先歇着；调高预算或等下月。",
                    color = StudioColors.bad, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp))
            }

            // 预算编辑行
            Row(modifier = Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field accepts any text; it is parsed only when Save is pressed.
                StudioTextField(
                    value = budgetEdit,
                    onValueChange = { budgetEdit = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "每月预算（元，留空=不限）",
                )
                // Blank input gives a null `v` and saves 0.0, meaning no limit. Input such as
                // "abc" or "-5" only sets the hint message and sends no request. The `busy` guard
                // together with `enabled = !busy` stops double submits.
                PrimaryButton(
                    text = if (busy) "存着…" else "保存",
                    onClick = {
                        if (busy) return@PrimaryButton
                        val v = budgetEdit.trim().toDoubleOrNull()
                        if ((v == null && budgetEdit.isNotBlank()) || (v != null && v < 0)) { budgetMsg = "预算填个数字（元），留空=不限"; return@PrimaryButton }
                        busy = true; budgetMsg = ""
                        scope.launch {
                            try {
                                // The server's returned view replaces the local quota, so the
                                // spent figure, the bar and the blocked flag all refresh from one
                                // response.
                                quota = container.cloud.saveQuota(v ?: 0.0)
                                // The field is normalised to whole yuan after a successful save,
                                // so "250.4" becomes "250".
                                budgetEdit = if (v != null && v > 0) "%.0f".format(v) else ""
                                budgetMsg = if (v != null && v > 0) "预算定好了：每月 ${money(v)} 元，到额自动停" else "预算改成不限了"
                            } catch (e: Exception) {
                                // The exception's own message is preferred, and a fixed text is
                                // used only when the message is null; `finally` clears `busy` in
                                // both the success and the failure case.
                                budgetMsg = e.message ?: "预算没存上"
                            } finally { busy = false }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.width(84.dp),
                )
            }
            if (budgetMsg.length > 0) {
                Text(budgetMsg, color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }

    SectionGap()

    // ——— 块 2：余额 + 账号 ———
    BleedBlock {
        Row(verticalAlignment = Alignment.Bottom) {
            // The balance is shown with two decimals and no trimming, unlike `money`; a dash
            // appears while it is null.
            Text(balance?.let { "¥" + String.format("%.2f", it) } ?: "—",
                color = Color(0xFF111827), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(10.dp))
            Text("小元余额", color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            Spacer(Modifier.weight(1f))
            // Navigation to the bill is left to the caller through `onOpenBill`.
            LinkAction("看账单 ›", onClick = onOpenBill)
        }
        HintText("按用量实扣，用完再充，不收月费。", modifier = Modifier.padding(top = 6.dp))

        // 分隔线
        Box(modifier = Modifier.fillMaxWidth().padding(top = 14.dp).height(1.dp).background(StudioColors.line))

        // 登录账号
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("登录账号", color = StudioColors.muted, fontSize = 13.sp)
            Spacer(Modifier.width(12.dp))
            // A null user shows the not-signed-in placeholder instead of an email.
            val acctEmail = user?.email ?: "未登录"
            Text(acctEmail, color = Color(0xFF111827), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis,
                maxLines = 1, modifier = Modifier.weight(1f))
        }
        // Plain logout runs synchronously on click with no confirmation.
        ActionBtn(
            label = "退出登录",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            primary = false,
            danger = true,
            onClick = { logout(container) },
        )
        // This action goes through a confirmation dialog inside a coroutine before anything is
        // cleared.
        ActionBtn(
            label = "登出所有设备",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            primary = false,
            danger = true,
            onClick = { logoutEverywhere(scope, container) },
        )
    }

    // ——— 版本 ———
    HintText("元问 v0.9.3 · 把工作交给我，时间还给你",
        modifier = Modifier.fillMaxWidth().padding(start = StudioLayout.gutter, top = 22.dp, end = StudioLayout.gutter),
        align = TextAlign.Center)
}

/** 金额显示：≥100 取整，否则保留两位并去掉末尾的 0 和小数点。 */
private fun money(v: Double): String = if (v >= 100) "%.0f".format(v) else "%.2f".format(v).trimEnd('0').trimEnd('.')

/**
 * The local store is cleared first, then the cloud client logs out.
 */
private fun logout(container: com.veldetec.baton.AppContainer) {
    SubsStore.clear(); container.cloud.logout()
}

private fun logoutEverywhere(scope: kotlinx.coroutines.CoroutineScope, container: com.veldetec.baton.AppContainer) {
    scope.launch {
        // `appConfirm` suspends until the user chooses; a false result ends the coroutine with
        // nothing changed.
        val ok = Confirm.appConfirm(
            title = "登出所有设备？",
            message = "所有登录过的设备都会退出，重新登录即可。",
            confirmText = "全部登出", danger = true)
        if (!ok) return@launch
        // Same cleanup order as logout, but it calls logoutAllDevices. A refused or failed call
        // keeps this device signed in and says why.
        SubsStore.clear()
        // A failure is shown as a long toast, using the exception message or a fallback text.
        try { container.cloud.logoutAllDevices() }
        catch (e: Exception) { android.widget.Toast.makeText(container.context, e.message ?: "没登出，稍后再试", android.widget.Toast.LENGTH_LONG).show() }
    }
}
