package com.veldetec.baton.ui.feed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.StockTech
import com.veldetec.baton.core.fmt.techExtras
import com.veldetec.baton.core.fmt.trendLabel
import com.veldetec.baton.ui.theme.StudioColors
import java.time.LocalDate
import kotlinx.serialization.json.Json

private val FACE_LABELS = linkedMapOf("政策" to "政策面", "外围" to "外围市场", "资金" to "资金动向", "行业" to "行业动态")
internal val IMPACT_RANK = mapOf("高" to 0, "中" to 1, "低" to 2)
internal val json = Json { ignoreUnknownKeys = true }

/**
 * A null face, or one not in FACE_LABELS, becomes "".
 */
private fun faceOf(it: CloudDigestItem) = it.face?.takeIf { f -> f in FACE_LABELS } ?: ""

private fun editionLabel(e: String): String {
    if (e.startsWith("flash-")) {
        val s = e.removePrefix("flash-")
        // For example, "flash-0930" becomes "特刊 09:30".
        return "特刊 ${s.take(2)}:${s.drop(2)}"
    }
    return when (e) { "morning" -> "早刊"; "noon" -> "午刊"; "evening" -> "晚刊"; "daily" -> "日报"
        "stock_am" -> "持仓早报"; "stock_pm" -> "持仓午报"; else -> "简报" }
}
private fun isFlash(e: String) = e.startsWith("flash-")

private fun dateLabel(isoDate: String): String = run {
    val parts = isoDate.split("-")
    val y = parts.getOrNull(0)?.toIntOrNull() ?: return@run ""
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return@run ""
    val d = parts.getOrNull(2)?.toIntOrNull() ?: return@run ""
    // LocalDate.of throws on out-of-range parts such as "2024-02-30", and that date then labels as
    // "".
    try {
        val dow = LocalDate.of(y, m, d).dayOfWeek.value % 7 // Mon=1..Sun=7 → Sun=0
        val zh = arrayOf("日","一","二","三","四","五","六")[dow]
        "${m}月${d}日 周$zh"
    } catch (e: Exception) { "" }
}

private fun snippet(s: String): String {
    val t = s.replace(Regex("\\s+"), " ").trim()
    // Whitespace runs collapse first, so 36 counts visible characters; longer text gets "…".
    return if (t.length > 36) t.take(36) + "…" else t
}

/** 把浮点格式化成股票行情数字：整数去掉小数点（94.0→"94"），否则保留原值 */
private fun jsNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

private fun techLine(t: StockTech): String {
    val parts = mutableListOf(trendLabel(t.trend))
    if (t.close != 0.0) {
        // A zero bound counts as missing, so the range shows only when both 52-week values are
        // non-zero.
        val wave = if (t.hi_52 != 0.0 && t.lo_52 != 0.0) {
            " 近一年股价波动 ${jsNum(t.lo_52)}~${jsNum(t.hi_52)}"
        } else ""
        parts.add("收 ${jsNum(t.close)}$wave")
    }
    techExtras(t).let { parts.addAll(it) }
    return parts.joinToString(" · ")
}

private fun stanceTone(s: String): Pair<Color, Color> = when {
    // Checked before "空", so a stance containing both characters gets the 多 tone, which uses the
    // red 'bad' colours in line with red-for-rise.
    s.contains("多") -> StudioColors.badSoft to StudioColors.bad
    s.contains("空") -> StudioColors.goodSoft to StudioColors.good
    else -> StudioColors.panelSoft to StudioColors.muted
}
private fun trendTone(cls: String): Pair<Color, Color> = when (cls) {
    "up" -> StudioColors.badSoft to StudioColors.bad     // A 股红涨
    "down" -> StudioColors.goodSoft to StudioColors.good // 绿跌
    else -> StudioColors.panelSoft to StudioColors.muted
}

/** 用系统浏览器/对应 App 打开 URL（无可打开 App 时静默忽略） */
internal fun openUrl(context: Context, url: String) {
    if (url.isEmpty()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) { /* 无浏览器等：静默 */ }
}
