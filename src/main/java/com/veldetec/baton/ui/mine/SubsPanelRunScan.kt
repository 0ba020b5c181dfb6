/*
 * Runs one screenshot scan and rebuilds the pick list, reporting progress and results through the
 * Compose states passed in. The image is compressed to a data URL and sent to stafd with a kind
 * derived from addType. For "stock" results, each recognised name is then matched to a quote code
 * before the picks are filled.
 */
package com.veldetec.baton.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.img.Img

/**
 * 跑一次识别:压缩 → stafd 识别(按 type 定用什么关键词)→
 * stock 再对齐行情代码 → 填进清单(未订阅的默认勾上)。
 */
internal suspend fun runScan(
    context: Context,
    uri: Uri,
    container: AppContainer,
    scanPicks: SnapshotStateList<ScanPick>,
    addErr: MutableState<String>,
    addOk: MutableState<String>,
    scanning: MutableState<Boolean>,
    addType: MutableState<String>,
    scanNote: MutableState<String>,
    scanTruncated: MutableState<Boolean>,
) {
    // Old messages are cleared before starting, and scanning is reset in finally, so it also drops
    // back on the early returns.
    addErr.value = ""; addOk.value = ""; scanning.value = true
    try {
        val dataUrl = Img.toCompressedDataUrl(context, uri)
        val kind = scanKind(addType)
        val result = container.stafd.scanAccounts(dataUrl, kind)
        if (result.accounts.isEmpty()) {
            addErr.value = if (kind == "stock") "截图里没认出股票——确认截的是自选股/持仓列表页再试，或手动搜代码添加"
            else "截图里没认出关注的账号——确认截的是关注列表页再试，或直接贴链接、手动填名字"
            // Returning before scanPicks.clear() leaves the previous picks, note and truncation
            // flag as they were.
            return
        }
        if (kind == "stock") {
            // stock:名字对齐行情代码,有代码且未订阅的默认勾上。
            val codes = try {
                scanStockCodes(result, container)
            } catch (e: Exception) {
                addErr.value = "股票字典连不上，名字对不了代码——检查网络再试，或直接搜代码添加"; return
            }
            scanPicks.clear()
            result.accounts.forEachIndexed { i, account ->
                val code = codes.getOrNull(i)
                // codes runs parallel to accounts, so index i pairs them; a name with no code is
                // never pre-checked.
                scanPicks.add(ScanPick(account.name, code, code != null && !alreadySubbed(addType, account.name)))
            }
        } else {
            // feed:带上 feed_url,未订阅的默认勾上。
            scanPicks.clear()
            result.accounts.forEach { account ->
                scanPicks.add(ScanPick(account.name, account.feed_url, !alreadySubbed(addType, account.name)))
            }
        }
        // These are set only after a successful rebuild.
        scanNote.value = result.note.orEmpty()
        scanTruncated.value = result.truncated
    } catch (e: Exception) { addErr.value = e.message ?: "识别失败" } finally { scanning.value = false }
}
