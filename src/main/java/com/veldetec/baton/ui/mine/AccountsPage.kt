/*
 * Shows a full-screen, read-only list of authorized accounts, fetched once from the home node and
 * flattened into one string map per account across all devices. The effect fills three pieces of
 * remembered state: items, loading and failed. Those three decide which body is rendered: a
 * loading or failure message, an empty state, or the account rows with a footer hint. Both the
 * system back gesture and the close icon call onClose, so the caller's visibility flag is cleared
 * either way.
 */
package com.veldetec.baton.ui.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 全屏：已授权抖音账号。纯只读，数据来自
 * `StaffdClient.homenodeMy().devices[].accounts`。
 *
 * 每条：头像（头像为空时用首字徽章兜底）+ 昵称/nickname 主标题 + 设备名子标题
 * + 状态徽章（ok→正常绿 / expiring→待关注黄 / else 已失效红）。
 * 空状态：accent 圆底“抖”字 + “在电脑端「我的-抖音号」扫码登录后，这里就能看到”。
 * 提示：“账号登录/续期都在电脑端完成，本页只读”。
 *
 * 用法：
 *   if (showAccounts) AccountsPage({ showAccounts = false })
 */
@Composable
fun AccountsPage(onClose: () -> Unit) {
    // System back is routed to the same onClose as the close icon, so the page never handles back
    // itself.
    BackHandler(onBack = onClose)

    val container = StudioApp.container
    // Each map holds the string keys name, nickname, avatar, state, device and checkedAt, and the
    // UI reads them with the "" fallback.
    var items by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    // Loading starts as true, so the first frame shows the loading text before the effect has even
    // run.
    var loading by remember { mutableStateOf(true) }
    // failed is only ever set to true, never cleared. A retry needs the page to leave and re-enter
    // composition, which creates fresh remembered state.
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, the fetch runs once each time the page enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        loading = true
        try {
            val resp = container.stafd.homenodeMy()
            val list = mutableListOf<Map<String, String>>()
            for (d in resp.devices) {
                // Devices whose accounts field is null contribute no rows.
                val accArr = d.accounts ?: continue
                for (el in accArr) {
                    // Array elements that are not JSON objects are skipped rather than failing the
                    // whole list.
                    val a = runCatching { el.jsonObject }.getOrNull() ?: continue
                    // A missing key, or a value that is an object or array (jsonPrimitive throws,
                    // and runCatching absorbs it), yields "". A JSON null also yields "".
                    fun str(k: String): String =
                        runCatching { a[k]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: ""
                    // Each account becomes one row tagged with its device's name. For example, a
                    // device holding two accounts yields two rows with the same subtitle. Name and
                    // nickname both take the nickname field.
                    list.add(
                        mapOf(
                            "name" to str("nickname"),
                            "nickname" to str("nickname"),
                            "avatar" to str("avatar_url"),
                            "state" to str("status"),
                            "device" to d.name,
                            "checkedAt" to str("last_ok_at"),
                        ),
                    )
                }
            }
            // The list is published only after every device has been walked. A partially built
            // list is therefore never shown, and an exception discards everything collected so
            // far.
            items = list
        } catch (_: Exception) {
            // Any exception from the request or the flattening lands here. It clears items and
            // sets failed, so the message branch shows the failure text.
            items = emptyList()
            failed = true
        } finally {
            // Runs on both paths, so the loading text is always replaced by either rows, the empty
            // state or the failure text.
            loading = false
        }
    }

    // Local aliases for the theme colors used below.
    val muted    = StudioColors.muted
    val active   = StudioColors.ink
    val accentDeep = StudioColors.accentDeep
    val accentSoft = StudioColors.accentSoft
    val card     = StudioColors.card
    val divider  = StudioColors.line
    val bg       = StudioColors.bg
    val ok       = StudioColors.good
    val warn     = StudioColors.warn
    val err      = StudioColors.bad

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        // The top bar paints the card color behind the status bar. The icon is aligned to the
        // start and the title to the center, so the title stays centered regardless of the icon's
        // width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(card)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            IconButton(
                icon = Lc.x,
                onClick = onClose,
                iconSize = 22.dp,
                contentDescription = "返回",
                modifier = Modifier.align(Alignment.CenterStart),
            )
            Text(
                text = "授权账号",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = active,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // A one-pixel-high rule in the line color separates the bar from the content.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(divider))

        // The whole body scrolls, and the bottom padding keeps the last row and footer clear of
        // the screen edge.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp),
        ) {
            when {
                // Loading is tested first, so the failure text appears only once loading is false.
                loading || failed -> Text(
                    text = if (loading) "加载中…" else "加载失败，请稍后重新打开",
                    fontSize = 13.sp,
                    color = muted,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 40.dp),
                    textAlign = TextAlign.Center,
                )
                // This branch is reached only after a successful fetch ends with zero rows.
                items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxWidth().padding(start = StudioLayout.gutter, top = 56.dp, end = StudioLayout.gutter),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 56dp accent circle with a single character stands in for an avatar in
                    // the empty state.
                    Box(
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(accentSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("抖", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = accentDeep)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("还没有授权账号", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = active)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "在电脑端「我的-抖音号」扫码登录后，这里就能看到",
                        fontSize = 12.sp, color = muted, textAlign = TextAlign.Center,
                    )
                }
                else -> {
                    // Rows are grouped in one section, in the order they were flattened: device by
                    // device, then account by account.
                    BleedSection {
                        items.forEachIndexed { i, a ->
                            val st = a["state"] ?: ""
                            // Only the exact strings "ok" and "expiring" get green or yellow. Any
                            // other value, including "" from a missing status or a different case
                            // such as "OK", shows the red 已失效 badge.
                            val (stColor, stBg, stLabel) = when (st) {
                                "ok" -> Triple(ok, StudioColors.goodSoft, "正常")
                                "expiring" -> Triple(warn, StudioColors.warnSoft, "待关注")
                                else -> Triple(err, StudioColors.badSoft, "已失效")
                            }
                            // Dividers go between rows only: none before the first row and none
                            // after the last.
                            if (i > 0) InsetDivider()
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                val avatarUrl = a["avatar"] ?: ""
                                // An empty avatar URL, including a missing key, falls back to the
                                // initial badge below.
                                if (avatarUrl.isNotEmpty()) {
                                    // Coil loads the URL asynchronously and crops it into a 44dp
                                    // circle.
                                    AsyncImage(
                                        model = a["avatar"],
                                        contentDescription = "头像",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(44.dp).clip(CircleShape),
                                    )
                                } else {
                                    // Both "nickname" and "name" hold the same nickname value and
                                    // are never null (str returns ""), so an empty nickname
                                    // reaches the ifEmpty fallback and shows "抖". The first
                                    // code point is taken, so a leading surrogate pair stays
                                    // whole.
                                    val letter = (a["nickname"] ?: a["name"] ?: "抖")
                                        .let { it.take(if (it.firstOrNull()?.isHighSurrogate() == true) 2 else 1) }
                                        .ifEmpty { "抖" }
                                    // The fallback uses the same 44dp size as the image, so text
                                    // columns line up whether or not an avatar exists.
                                    Box(
                                        modifier = Modifier.size(44.dp).clip(CircleShape).background(accentSoft),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(letter, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = accentDeep)
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                // The weight gives the text column all the width left between the
                                // avatar and the status pill, and long names and device names
                                // ellipsize instead of pushing the pill off screen.
                                Column(modifier = Modifier.weight(1f)) {
                                    // Falls back to name when nickname is empty. Both come from
                                    // the same field, so an account with no nickname shows a blank
                                    // title with only the device line under it.
                                    Text(
                                        text = a["nickname"]?.ifEmpty { a["name"] ?: "" } ?: "",
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = active,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        text = a["device"] ?: "",
                                        fontSize = 12.sp,
                                        color = muted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                // A 99dp corner radius exceeds half the pill's height, so both
                                // ends render fully rounded whatever the label length.
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(99.dp))
                                        .background(stBg)
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A 6dp dot in the status color precedes the label, which uses
                                    // the same color on the softer background.
                                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(stColor))
                                    Spacer(Modifier.width(5.dp))
                                    Text(stLabel, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = stColor)
                                }
                            }
                        }
                    }
                    // The read-only hint appears only under a non-empty list, not in the loading,
                    // failure or empty states.
                    Text(
                        text = "账号登录/续期都在电脑端完成，本页只读",
                        fontSize = 11.sp,
                        color = StudioColors.faint,
                        modifier = Modifier.fillMaxWidth().padding(start = StudioLayout.gutter, top = 12.dp, end = StudioLayout.gutter),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
