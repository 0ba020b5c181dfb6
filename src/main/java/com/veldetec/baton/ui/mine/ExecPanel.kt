/*
 * Shows a settings panel for two outbound channels, mail over SMTP and Server酱 push, with each
 * channel backed by fetch, save and delete calls on `c.cloud`. On first composition it fetches
 * both configurations. A section whose view is non-null shows a summary and an unbind button
 * behind a confirmation dialog; a null view shows an entry form instead. Saving checks the input
 * locally, sets a busy flag and calls save in a coroutine. The returned view flips the section to
 * its configured state, the secret inputs are cleared, and any status or error text appears under
 * the section. The mail form resolves its SMTP host from `MAIL_PRESETS` by the provider id picked
 * in `MailProviderDropdown`, and shows setup text from `mailGuide`.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.MailPut
import com.veldetec.baton.core.cloud.MailView
import com.veldetec.baton.core.cloud.ServerChanPut
import com.veldetec.baton.core.cloud.ServerChanView
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.components.FieldLabel
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.GhostTone
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.components.SectionGap
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.components.ShapeBtn
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

// 执行通道：小元替你发通知的两条路——邮件 SMTP 和 Server酱（微信推送）。
// 邮件存的是授权码；解除前都先确认，确认后删掉服务端配置。
//
// 发邮件要填授权码，很多人不知道怎么拿：选邮箱服务商就给对应的开启步骤，
// 预设服务商的 SMTP 服务器自动带上，「其他邮箱」自填服务器和端口。

private val MAIL_PRESETS = listOf(
    MailPreset("qq", "QQ 邮箱", "smtp.qq.com"),
    MailPreset("163", "163 邮箱", "smtp.163.com"),
    MailPreset("126", "126 邮箱", "smtp.126.com"),
    MailPreset("sina", "新浪邮箱", "smtp.sina.com"),
    MailPreset("sohu", "搜狐邮箱", "smtp.sohu.com"),
    MailPreset("139", "139 邮箱（移动）", "smtp.139.com"),
    MailPreset("gmail", "Gmail", "smtp.gmail.com"),
    MailPreset("other", "其他邮箱", ""), // 自填 SMTP
)

@Composable
fun ExecPanel() {
    val c = StudioApp.container
    val scope = rememberCoroutineScope()
    // Server views, busy flags and the dropdown state use plain `remember`, so they reset after
    // recreation and the views stay null until the fetch below runs again. Form text and messages
    // use `rememberSaveable` and survive recreation.
    var mail by remember { mutableStateOf<MailView?>(null) }
    // Holds a preset id, not a label. The default "qq" makes the form start on the first preset.
    var provider by rememberSaveable { mutableStateOf("qq") }
    var mailAddr by rememberSaveable { mutableStateOf("") }
    var mailPass by rememberSaveable { mutableStateOf("") }
    var mailHost by rememberSaveable { mutableStateOf("") } // 选「其他邮箱」时自填的 SMTP 服务器
    // Read only when the selected preset has an empty SMTP host. It is not cleared after a
    // successful save.
    var mailPort by rememberSaveable { mutableStateOf("465") }
    var mailBusy by remember { mutableStateOf(false) }
    var mailMsg by rememberSaveable { mutableStateOf("") }
    var sc by remember { mutableStateOf<ServerChanView?>(null) }
    var scKey by rememberSaveable { mutableStateOf("") }
    var scBusy by remember { mutableStateOf(false) }
    var scMsg by rememberSaveable { mutableStateOf("") }

    // 拉取失败就保持未配置的样子
    LaunchedEffect(Unit) {
        // Each fetch is wrapped on its own, so a failed mail fetch still lets the Server酱 fetch
        // run. A failure leaves the view null, which shows the entry form.
        runCatching { mail = c.cloud.fetchMail() }
        runCatching { sc = c.cloud.fetchServerChan() }
    }

    BleedBlock {
        Text("执行通道", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        HintText("小元往外发消息的通道在这儿配。")
    }
    SectionGap()

    BleedBlock {
        Text("发件设置", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Whether `mail` is null decides between the configured summary and the entry form, so
        // assigning `mail` is what switches the section.
        mail?.let {
            // 已配：显示发件地址，可解除
            Text(
                "用 ${it.username} 替你发邮件，发出前先问你。",
                modifier = Modifier.padding(top = 4.dp),
                color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp,
            )
            GhostButton(
                "解除", Modifier.fillMaxWidth().padding(top = 6.dp),
                tone = GhostTone.Bad,
            ) {
                scope.launch {
                    // The flow stops unless the user confirms. Nothing is deleted and no message
                    // is set when the user cancels.
                    if (!Confirm.appConfirm("不让小元发邮件了？", "解除后就不能替你发邮件了", "解除", danger = true)) return@launch
                    try {
                        c.cloud.deleteMail()
                        // Set only after the delete call returns, so a thrown error keeps the
                        // configured view on screen and shows the error below it.
                        mail = null
                        mailMsg = "已解除，小元不再替你发邮件"
                    } catch (e: Exception) {
                        mailMsg = e.message ?: "清除失败"
                    }
                }
            }
        }
            ?: run {
                Text(
                    "让小元替你发邮件，发出前先问你。",
                    modifier = Modifier.padding(top = 4.dp),
                    color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp,
                )
                // 邮箱类型下拉
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FieldLabel("邮箱类型")
                    // Reports the chosen preset id back into `provider`. This changes both the
                    // guide text and whether the host and port fields appear.
                    MailProviderDropdown(provider) { provider = it }
                }
                StudioTextField(
                    mailAddr, { mailAddr = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                    "你的邮箱地址",
                )
                StudioTextField(
                    mailPass, { mailPass = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                    "授权码（不是邮箱登录密码）",
                )
                // 怎么开启授权码
                Text(
                    mailGuide(provider),
                    modifier = Modifier.padding(top = 6.dp),
                    color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp,
                )
                // Only the "other" preset has an empty SMTP host, so the host and port fields
                // appear only there.
                if (provider == "other") {
                    StudioTextField(
                        mailHost, { mailHost = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                        "SMTP 服务器（如 smtp.qq.com）",
                    )
                    StudioTextField(
                        mailPort, { mailPort = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                        "端口（465）",
                    )
                }
                PrimaryButton(
                    if (mailBusy) "存着…" else "保存", Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !mailBusy,
                ) {
                    // Returns early while a save is running, in addition to the button being
                    // disabled.
                    if (mailBusy) return@PrimaryButton
                    // If `provider` matches no preset, `p` is null and the typed host is used,
                    // just as for "other". For example, "163" gives "smtp.163.com", while "other"
                    // gives `mailHost.trim()`.
                    val p = MAIL_PRESETS.firstOrNull { x -> x.id == provider }
                    // 预设服务商用预设的 SMTP 服务器，「其他」用自填的；地址、授权码、服务器缺一不可。
                    val host = p?.smtp?.takeIf { h -> h.isNotEmpty() } ?: mailHost.trim()
                    // An empty host takes priority in the message. So with no host, the message
                    // asks for all three fields even when the address and code are filled.
                    if (mailAddr.isBlank() || mailPass.isBlank() || host.isEmpty()) {
                        mailMsg =
                            if (host.isEmpty()) "地址、授权码、服务器都得填"
                            else "邮箱地址和授权码都得有"
                        return@PrimaryButton
                    }
                    // The busy flag and the cleared message are set before launching, so the
                    // button shows "存着…" right away. The `finally` block resets the flag whatever
                    // the outcome.
                    mailBusy = true
                    mailMsg = ""
                    scope.launch {
                        try {
                            // 预设服务商固定走 465，「其他」用自填端口
                            val port = if (p?.smtp.orEmpty().isNotEmpty()) 465 else (mailPort.toIntOrNull() ?: 465)
                            // A preset host forces port 465. Otherwise the typed port is used,
                            // with a non-numeric entry falling back to 465: "587" gives 587 and
                            // "abc" gives 465. The address is sent both as username and as sender,
                            // trimmed. The code is sent without trimming.
                            mail = c.cloud.saveMail(
                                MailPut(
                                    smtp_host = host,
                                    smtp_port = port,
                                    username = mailAddr.trim(),
                                    password = mailPass,
                                    from_addr = mailAddr.trim(),
                                ),
                            )
                            // The typed fields are cleared only on success. A failed save keeps
                            // them so the user can retry.
                            mailAddr = ""
                            mailPass = ""
                            mailHost = ""
                            mailMsg = "配好了，小元可以替你发邮件，发出前都会先问你"
                        } catch (e: Exception) {
                            mailMsg = e.message ?: "邮箱没存上"
                        } finally {
                            mailBusy = false
                        }
                    }
                }
            }
        // Shared by both branches, so a message from unbinding stays visible after the section
        // switches to the form.
        if (mailMsg.isNotEmpty()) Text(mailMsg, modifier = Modifier.padding(top = 6.dp), color = StudioColors.muted, fontSize = 12.sp)
    }
    SectionGap()

    BleedBlock {
        Text("Server酱", color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Mirrors the mail section: a null `sc` shows the SendKey form, and a non-null `sc` shows
        // the stored key tail.
        sc?.let {
            Text(
                "已配好，SendKey 尾号 ${it.send_key_tail}。换就填新的存，不用点解除。",
                modifier = Modifier.padding(top = 4.dp),
                color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp,
            )
            GhostButton(
                "解除", Modifier.fillMaxWidth().padding(top = 6.dp),
                tone = GhostTone.Bad,
            ) {
                scope.launch {
                    // Deletion runs only after the confirmation returns true. On success, `sc =
                    // null` brings back the form.
                    if (!Confirm.appConfirm("解除 Server酱 通道？", "解除后通道停用，服务端存的 SendKey 一并删掉", "解除", danger = true)) return@launch
                    try {
                        c.cloud.deleteServerChan()
                        sc = null
                        scMsg = "已解除"
                    } catch (e: Exception) {
                        scMsg = e.message ?: "清除失败"
                    }
                }
            }
        }
            ?: run {
                Text(
                    "微信推送走 Server酱：sct.ftqq.com 扫码登录，复制 SCT 开头的 SendKey 填进来。",
                    modifier = Modifier.padding(top = 4.dp),
                    color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp,
                )
                StudioTextField(
                    scKey, { scKey = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    "SendKey（SCT 开头）",
                )
                PrimaryButton(
                    if (scBusy) "存着…" else "保存", Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !scBusy,
                ) {
                    if (scBusy) return@PrimaryButton
                    // Rejects keys shorter than 8 characters after trimming; for example "SCT12"
                    // has length 5 and is rejected. The prefix is not checked here.
                    if (scKey.trim().length < 8) {
                        scMsg = "SendKey 得有，sct.ftqq.com 上复制"
                        return@PrimaryButton
                    }
                    scBusy = true
                    scMsg = ""
                    scope.launch {
                        try {
                            // The trimmed key is sent. The returned view replaces `sc`, which
                            // switches the section to the configured text that shows
                            // `send_key_tail`.
                            sc = c.cloud.saveServerChan(ServerChanPut(scKey.trim()))
                            scKey = ""
                            scMsg = "SendKey 存好了"
                        } catch (e: Exception) {
                            // On failure the key stays in the field and the section stays on the
                            // form. The thrown message is shown, or a fallback when it has none.
                            scMsg = e.message ?: "SendKey 没存上"
                        } finally {
                            scBusy = false
                        }
                    }
                }
            }
        // Shown in both states, so status from a save or an unbind stays visible after the section
        // switches.
        if (scMsg.isNotEmpty()) Text(scMsg, modifier = Modifier.padding(top = 6.dp), color = StudioColors.muted, fontSize = 12.sp)
    }
}

// 「怎么开启授权码」一句指南——授权码就藏在这几步后面。
private fun mailGuide(provider: String): String =
    when (provider) {
        "qq" -> "网页版 QQ 邮箱 → 设置 → 账号 → 开「IMAP/SMTP 服务」，发条短信就拿到。"
        "126" -> "网页版 126 邮箱 → 设置 → POP3/SMTP/IMAP → 开启服务生成授权码。"
        "139" -> "网页版 139 邮箱 → 设置 → 开 POP3/SMTP 服务生成授权码。"
        "163" -> "网页版 163 邮箱 → 设置 → POP3/SMTP/IMAP → 开启服务生成授权码。"
        "sina" -> "网页版新浪邮箱 → 设置 → 客户端 POP3/IMAP/SMTP → 开启服务生成授权密码。"
        "sohu" -> "网页版搜狐邮箱 → 设置 → POP3/SMTP/IMAP → 开启服务生成授权码。"
        "gmail" -> "Gmail 先开两步验证，再在「应用专用密码」里生成。"
        else -> "邮箱设置里开「POP3/SMTP 服务」生成授权码，服务器和端口看邮箱帮助。"
    }

// 邮箱类型下拉：点框展开菜单，选中即回调并收起。
@Composable
private fun MailProviderDropdown(selected: String, onSelected: (String) -> Unit) {
    // Only this dropdown's expanded flag is local. The selected id comes from and goes back to the
    // caller.
    var open by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Used only for the label. An id matching no preset is shown as the raw id.
    val preset = MAIL_PRESETS.firstOrNull { it.id == selected }
    Box {
        // The row is the clickable anchor. Passing `indication = null` removes the press ripple,
        // and a click only opens the menu.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(ShapeBtn)
                .background(Color.White)
                .border(1.dp, StudioColors.line, ShapeBtn)
                .clickable(interactionSource = interactionSource, indication = null) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                preset?.label ?: selected,
                modifier = Modifier.weight(1f),
                color = StudioColors.ink,
                fontSize = 15.sp,
            )
            Icon(
                Lc.chevronDown,
                null,
                modifier = Modifier.size(16.dp),
                tint = StudioColors.muted,
            )
        }
        // Placed inside the same `Box` as the row, so the menu is anchored to it. A tap outside
        // closes it without changing the selection.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Lists every preset in declaration order. Picking one reports its id and closes the
            // menu.
            MAIL_PRESETS.forEach { p ->
                DropdownMenuItem(
                    text = { Text(p.label, color = StudioColors.ink, fontSize = 15.sp) },
                    onClick = { onSelected(p.id); open = false },
                )
            }
        }
    }
}
