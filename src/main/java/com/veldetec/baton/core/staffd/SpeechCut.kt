/*
 * Extracts the spoken part of a reply. speechOf first removes DSML tag blocks from the whole text.
 * It then cuts at the earliest code fence or `{"tool"` JSON start, and stripVerdict removes the
 * verdict tokens, including a partial token left at the end.
 */
package com.veldetec.baton.core.staffd

// 员工回复的 **说话部分** = 第一段代码围栏（```）/ 工具调用 JSON（{"tool"）之前的纯文本，
// 并去掉判定标记（【已解决】 【进行中】）。
private val VERDICT_TOKENS = listOf("【已解决】", "【进行中】")

// DSML 标签：开标签到同名闭标签之间的整段（含正文）丢弃，孤立的闭标签只剥掉标签本身。
private val DSML_TAG = Regex("<(/?)[\\s]*[|｜][|｜\\s]*DSML[|｜\\s]*[|｜][|｜\\s]*(/?)[\\s]*([a-z_]+)[^>]*>")

private data class DsmlTagHit(val at: Int, val end: Int, val closing: Boolean, val name: String)

private fun stripVerdict(t: String): String {
    var s = t
    for (tok in VERDICT_TOKENS) s = s.replace(tok, "")
    // For each token, the longest proper prefix at the end is removed once. For example, text
    // ending in "【已" loses those two characters.
    for (tok in VERDICT_TOKENS) {
        // 尾部残缺的判定标记前缀：取最长匹配的前缀去掉。
        for (i in tok.length - 1 downTo 1) {
            val pre = tok.substring(0, i)
            if (s.endsWith(pre)) { s = s.substring(0, s.length - i); break }
        }
    }
    return s
}

private fun stripDsml(t: String): String {
    if (!t.contains("DSML")) return t
    val hits = DSML_TAG.findAll(t).map { m ->
        DsmlTagHit(m.range.first, m.range.last + 1, m.groupValues[1] == "/" || m.groupValues[2] == "/", m.groupValues[3])
    }.toList()
    if (hits.isEmpty()) return t
    val out = StringBuilder()
    var last = 0
    var unbalanced = false
    hits.forEachIndexed { idx, hit ->
        if (hit.at < last) return@forEachIndexed
        out.append(t, last, hit.at)
        if (hit.closing) { last = hit.end; return@forEachIndexed }
        // 开标签：找同 name 的闭标签，整段（含正文）丢弃；找不到闭标签则开标签之后全切掉
        val close = hits.drop(idx + 1).firstOrNull { it.name == hit.name && it.closing }
        // An open tag with no matching close tag discards everything after it, so any later hits
        // are skipped.
        if (close == null) { unbalanced = true; last = t.length }
        else last = close.end
    }
    if (!unbalanced && last < t.length) out.append(t, last, t.length)
    return out.toString()
}

// 叙述段 = 最早出现的「代码围栏/工具 JSON」之前的纯文本，再去掉判定标记；DSML 先在整段上剥完。
fun speechOf(t: String): String {
    val dsmled = stripDsml(t)
    val fence = dsmled.indexOf("```")
    val jsonM = Regex("""\{\s*"tool"""").find(dsmled)?.range?.first ?: -1
    var at = -1
    // The fence wins only if it comes before the JSON or there is no JSON. For example, fence 10
    // and JSON 4 give at=4.
    if (fence >= 0 && (jsonM < 0 || fence < jsonM)) at = fence
    else if (jsonM >= 0) at = jsonM
    val head = if (at >= 0) dsmled.substring(0, at) else dsmled
    return stripVerdict(head)
}
