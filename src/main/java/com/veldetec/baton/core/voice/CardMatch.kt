package com.veldetec.baton.core.voice

/**
 * Matches dictated speech against the options of the current card: an ordinal ("第二个" / "两个" → the
 * second option), "最后" for the last one, or the option's own text. [polar] reads a short line as a
 * go or drop verdict on the card.
 */
object CardMatch {

    private val NON_WORD = "[^\\p{IsHan}A-Za-z0-9]".toRegex()

    private val ORD_CHARS = "0123456789一二两三四五六七八九十甲乙丙丁abcdefgh"
    /**
     * One ordinal char only, so "第十一" never reads as eleven and goes on to text matching.
     */
    private val ORDINAL = "^选?第?([${ORD_CHARS}])(个|号|项|条|选项|方案)?$".toRegex()
    private val ORD_PREFIXED = "^(方案|选项|计划)([${ORD_CHARS}])$".toRegex()
    private val LAST_ONE = "^最后(一?个|一条|选项)?$".toRegex()

    private val ORD_MAP: Map<String, Int> = mapOf(
        "0" to 0, "1" to 1, "2" to 2, "3" to 3, "4" to 4,
        "5" to 5, "6" to 6, "7" to 7, "8" to 8, "9" to 9,
        "一" to 1, "两" to 2, "二" to 2, "三" to 3, "四" to 4,
        "五" to 5, "六" to 6, "七" to 7, "八" to 8, "九" to 9, "十" to 10,
        "甲" to 1, "乙" to 2, "丙" to 3, "丁" to 4,
        "a" to 1, "b" to 2, "c" to 3, "d" to 4, "e" to 5, "f" to 6, "g" to 7, "h" to 8,
    )

    /** Any of these in the line turns a match into the drop verdict. */
    private const val NEGATIVES = "不别没甭勿免"

    /** Fillers a dictated answer may open with ("就热情那个吧" → 热情那个); stripped before matching. */
    private const val LEAD_FILLERS = "就那给帮要想先再去得"
    private const val TAIL_PARTICLES = "吧嘛呢啊哦哈呀了啦呗嘞咯喽"

    /** Reads a dictated line as one option (a numeral, the last one, or the option's text). */
    fun selectOption(raw: String, options: List<String>): String? {
        val t = NON_WORD.replace(raw, "").lowercase()
        if (t.isEmpty() || options.isEmpty() || t.length > MAX_SELECT) return null
        if (LAST_ONE.matches(t)) return options.last()
        val num = ORDINAL.matchEntire(t)?.groupValues?.get(1)
            ?: ORD_PREFIXED.matchEntire(t)?.groupValues?.get(2)
        val n = num?.let { ORD_MAP[it] }
        // A "0", or a numeral past the last option, falls through to text matching.
        if (n != null && n >= 1 && n <= options.size) return options[n - 1]
        val normalize = { s: String -> NON_WORD.replace(s, "").lowercase() }
        val normalized = options.map(normalize)
        normalized.forEachIndexed { i, o -> if (o.isNotEmpty() && o == t) return options[i] }
        // Containment runs both ways and only for 2 to 10 chars; the first option in list order
        // wins.
        if (t.length in 2..MAX_CONTAIN) {
            normalized.forEachIndexed { i, o ->
                if (o.isNotEmpty() && (o.contains(t) || t.contains(o))) return options[i]
            }
        }
        return null
    }

    /** Reads a short line as a verdict on the card: null unless its core (fillers, particles and
     *  negations stripped) occurs in the card's title or detail; drop when the line is negated,
     *  go otherwise. */
    fun polar(raw: String, title: String, detail: String): Verdict? {
        val t0 = NON_WORD.replace(raw, "").lowercase()
        if (t0.isEmpty() || t0.length > MAX_POLAR) return null
        // Strip leading filler chars.
        val t = t0.trimStart { it in LEAD_FILLERS }
        var trimmed = t
        // Unlike VerdictMatch, every trailing particle strips here, not just one.
        while (trimmed.isNotEmpty() && trimmed.last() in TAIL_PARTICLES) {
            trimmed = trimmed.substring(0, trimmed.length - 1)
        }
        if (trimmed.isEmpty()) return null
        val core = buildString { for (ch in trimmed) if (ch !in NEGATIVES) append(ch) }
        if (core.isEmpty()) return null
        // A one-char core counts only when the raw line is at most two chars: "好吧" keeps 好, but
        // "就那个吧" leaves just 个 and is rejected.
        if (core.length < 2 && t0.length > 2) return null
        // Title and detail are joined before matching, so a core may span the seam between them.
        val body = NON_WORD.replace(title + detail, "").lowercase()
        if (!body.contains(core)) return null
        // Negation is read from the stripped line, so "不热情" matches on 热情 and drops.
        val negated = trimmed.any { it in NEGATIVES }
        if (negated) return Verdict.DROP
        return Verdict.GO
    }

    /** Longest line that may still match an option by containment. */
    private const val MAX_CONTAIN = 10
    private const val MAX_SELECT = 12
    private const val MAX_POLAR = 8
}
