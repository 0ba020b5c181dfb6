/*
 * Turns timestamps, stock indicators, subscription records and edition codes into short Chinese
 * display strings, and holds the preset source packs. The time helpers all go through parseIso,
 * which yields epoch milliseconds or null. The calendar labels then compare the local date, in the
 * system default zone, with today. relativeMinutesAgo compares against the current clock instead.
 * Helpers taking ISO text return an empty string when it cannot be parsed, and the number
 * formatters show a dash for null or zero.
 */
package com.veldetec.baton.core.fmt

import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.StockTech
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Preset bundles of feeds, each with an id, a Chinese label and named feed URLs.
 */
val SOURCE_PACKS = listOf(
    SourcePack(
        id = "tech", label = "科技与产品",
        sources = listOf(
            PackSource("少数派", "https://sspai.com/feed"),
            PackSource("爱范儿", "https://www.ifanr.com/feed"),
            PackSource("Solidot", "https://www.solidot.org/index.rss"),
        ),
    ),
    SourcePack(
        id = "biz", label = "商业与财经",
        sources = listOf(
            PackSource("36氪", "https://36kr.com/feed"),
            PackSource("华尔街见闻", "https://dedicated.wallstreetcn.com/rss.xml"),
        ),
    ),
    SourcePack(
        id = "ai", label = "AI 与技术",
        sources = listOf(
            PackSource("机器之心", "https://www.jiqizhixin.com/rss"),
            PackSource("王小明的网络日志", "http://www.wangxiaoming.example/blog/atom.xml"),
        ),
    ),
)

/** 解析时间：带时区 / UTC(Z) / 无时区本地时间 → epoch 毫秒 */
fun parseIso(s: String?): Long? {
    // Null and empty both return null before any parser runs.
    if (s.isNullOrEmpty()) return null
    // The three parsers are tried in turn, and the first that succeeds wins.
    return try {
        OffsetDateTime.parse(s).toInstant().toEpochMilli()
    } catch (e: Exception) {
        try {
            Instant.parse(s).toEpochMilli()
        } catch (e2: Exception) {
            try {
                // Text without a zone is read as wall time in the system default zone, so the
                // result depends on the device setting.
                LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } catch (e3: Exception) {
                // Text none of the three parsers accepts, such as a date with no time part, yields
                // null.
                null
            }
        }
    }
}

/** epoch 毫秒 → UTC 的 ISO 字符串（毫秒精度，Z 结尾） */
fun epochToIso(ms: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"))
        .format(Instant.ofEpochMilli(ms))

/**
 * The output text is read back by parseIso, since its literal Z is accepted as a UTC offset.
 */
fun nowIso(): String = epochToIso(System.currentTimeMillis())

/** 条目时间：当天显示 HH:MM，否则带上日期 */
fun itemTime(iso: String?): String {
    // Missing or unparseable time gives an empty label.
    val ms = parseIso(iso) ?: return ""
    val d = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    val hm = String.format("%02d:%02d", d.hour, d.minute)
    val today = LocalDate.now()
    // Today shows only HH:MM, e.g. 09:05. An earlier day in the same year adds month and day, and
    // other years add the year as well.
    return when {
        d.year == today.year && d.monthValue == today.monthValue && d.dayOfMonth == today.dayOfMonth -> hm
        d.year == today.year -> "${d.monthValue}月${d.dayOfMonth}日 $hm"
        else -> "${d.year}年${d.monthValue}月${d.dayOfMonth}日 $hm"
    }
}

/** 日期标签：今天 / 昨天 / 7月30日 / 2025年7月30日 */
fun dayLabel(ms: Long): String {
    val day = LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    val today = LocalDate.now()
    return when {
        // Days are compared by calendar date, so a time late last night gives 昨天 even if it was
        // under an hour ago.
        day == today -> "今天"
        day == today.minusDays(1) -> "昨天"
        day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日"
        else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
    }
}

// ═══ 时间格式化 ═══

/** 归档抬头：「7月28日 周二」 */
fun digestDateLabel(dateIso: String): String {
    val t = parseIso(dateIso) ?: return ""
    val d = LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault())
    // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). % 7 turns Sunday into 0 so the list can
    // start with 周日; Tuesday, 2, gives 周二.
    val wk = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[d.dayOfWeek.value % 7]
    return "${d.monthValue}月${d.dayOfMonth}日 $wk"
}

/** 归档列表行：「7月28日 周二」 */
fun archiveLineLabel(dateIso: String): String {
    // Produces exactly the same text as digestDateLabel.
    val t = parseIso(dateIso) ?: return ""
    val d = LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault())
    val wk = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[d.dayOfWeek.value % 7]
    return "${d.monthValue}月${d.dayOfMonth}日 $wk"
}

/** 相对时间：「3 分钟前」 */
fun relativeMinutesAgo(iso: String): String {
    val t = parseIso(iso) ?: return ""
    // Integer division truncates: 59 seconds gives 0 and 刚刚, and a future time gives negative
    // minutes and also 刚刚.
    val mins = (System.currentTimeMillis() - t) / 60000
    return when {
        mins < 1 -> "刚刚"
        mins < 60 -> "$mins 分钟前"
        // e.g. 90 minutes gives 1 小时前, and 3000 minutes gives 3000/60/24 = 2 天前.
        mins < 24 * 60 -> "${mins / 60} 小时前"
        else -> "${mins / 60 / 24} 天前"
    }
}

/** 短时间戳：当日显示 HH:MM，否则短日期 */
fun shortStamp(ms: Long): String {
    val d = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    val now = LocalDateTime.now()
    val hm = String.format("%02d:%02d", d.hour, d.minute)
    // Unlike itemTime, days other than today drop the clock time.
    return if (d.toLocalDate() == now.toLocalDate()) hm
    else if (d.year == now.year) "${d.monthValue}月${d.dayOfMonth}日"
    else "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
}

// ═══ 趋势判定 ═══

/** 把档位名「弱势」折成「偏弱势」 */
fun trendLabel(trend: String) = if (trend == "弱势") "偏弱势" else trend

/** 趋势档位对应的样式类名 */
fun trendClass(trend: String) = when (trendLabel(trend)) {
    "强势" -> "up"
    "偏弱势" -> "down"
    else -> ""
}

/** 近期信号摘要：量比 / 连涨连跌 / K 线形态 */
fun techExtras(t: StockTech): List<String> {
    val out = mutableListOf<String>()
    // A ratio of exactly zero is treated as absent and left out.
    if (t.vol_ratio != 0.0) out.add("量比 ${"%.1f".format(t.vol_ratio)}")
    if (t.streak_days != 0) {
        val kind = if (t.streak_days > 0) "连涨" else "连跌"
        // Only positive percentages get an explicit plus, and negatives bring their own minus:
        // streak -3 and -4.26 give 连跌3天 -4.3%.
        val sign = if (t.streak_pct > 0) "+" else ""
        out.add("$kind${kotlin.math.abs(t.streak_days)}天 ${sign}${"%.1f".format(t.streak_pct)}%")
    }
    // All patterns are joined into one entry with 、.
    if (t.patterns.isNotEmpty()) out.add(t.patterns.joinToString("、"))
    return out
}

fun fmtCap(mc: Double?): String {
    // Zero shows the dash like null. 12345 gives 1.23 万亿, and 850.6 rounds to 851 亿.
    if (mc == null || mc == 0.0) return "—"
    return if (mc >= 10000) "${"%.2f".format(mc / 10000)} 万亿" else "${Math.round(mc)} 亿"
}

fun fmtNum(v: Double?, digits: Int = 1): String {
    // Zero counts as missing. digits sets the decimals, e.g. 3.14159 with 2 gives 3.14.
    if (v == null || v == 0.0) return "—"
    return "%.${digits}f".format(v)
}

/**
 * 「为什么值得看」行的标签：
 * 以「利好/利空/中性」加冒号开头时标「判词」，否则沿用原标签。
 */
fun whyLabel(why: String): String =
    if (Regex("^(利好|利空|中性)[:：]").containsMatchIn(why.trim())) "判词" else "为什么值得看"

/** 订阅类型中文 */
fun subTypeLabel(type: String) = when (type) {
    "rss" -> "RSS"
    "stock" -> "A股"
    "wechat_mp" -> "公众号"
    "douyin_watch" -> "抖音号"
    else -> type
}

fun subStatus(s: CloudSubscription): SubStatus {
    // The checks run in order, so an unconnected douyin or wechat account is labelled before its
    // status is read, even when paused.
    if (s.type == "douyin_watch" && s.feed_url.isEmpty()) return SubStatus(StatusTone.dim, "手动推荐")
    if (s.type == "wechat_mp" && s.feed_url.isEmpty()) return SubStatus(StatusTone.dim, "等接通")
    if (s.status == "paused") return SubStatus(StatusTone.dim, "已暂停")
    if (s.status == "active") {
        val last = s.last_item_at
        // Characters 11–15 of the stored ISO text, its HH:MM, are taken as is without zone
        // conversion: …T14:07:33Z gives 14:07.
        if (!last.isNullOrEmpty()) return SubStatus(StatusTone.ok, "更新到 " + last.slice(11 until minOf(16, last.length)))
        if (!s.last_fetch_at.isNullOrEmpty()) return SubStatus(StatusTone.ok, "暂无新讯")
        return SubStatus(StatusTone.ok, "还没拉到过")
    }
    // Any status other than paused or active falls through to a failed fetch.
    return SubStatus(StatusTone.warn, "拉取失败")
}

fun subHint(s: CloudSubscription): String {
    // Only these two unconnected types get a hint, and every other subscription gets an empty
    // string.
    if (s.type == "douyin_watch" && s.feed_url.isEmpty())
        return "还没接通自动拉取：贴这个号的主页/名片/视频分享链接都可接通；接通前把视频链接粘进简报页「推荐个链接」也会归到这个号。"
    if (s.type == "wechat_mp" && s.feed_url.isEmpty())
        return "自动拉取接通前，可把这个号的文章链接粘进简报页「推荐个链接」。"
    return ""
}

/** 期名 API 值 → 展示中文 */
fun editionName(e: String): String = when {
    e == "daily" -> "日报"
    e == "morning" -> "早刊"
    e == "noon" -> "午刊"
    e == "evening" -> "晚刊"
    e == "stock_am" -> "持仓早报"
    e == "stock_pm" -> "持仓午报"
    // flash-night shows 特刊 night, while a bare flash keeps its whole text, giving 特刊 flash.
    e.startsWith("flash") -> "特刊 " + e.removePrefix("flash-")
    else -> "简报"
}
