package com.veldetec.baton.core.voice

/**
 * Recognizes a whole dictated line as one of four verdicts. Reads match by exactness, never
 * substring, and a trailing particle is stripped at most once.
 */
object VerdictMatch {

    /**
     * Entries must be lowercase, punctuation-free and at most MAX_CHARS long, since lines are
     * normalized that way before lookup.
     */
    private val GO = setOf(
        "行", "形", "型", "好", "成", "对", "可以", "好的", "好嘞", "好的好的",
        "对的", "对的对的", "是的", "是啊", "没错", "同意", "批准", "没问题", "没意见",
        "听你的", "交给你", "交给你了", "你看着办", "这么办", "就这么办", "就这么定", "就这么定了",
        "就这么着", "就这样", "按你说的办", "按你说的来", "照你说的办",
        "ok", "okay", "继续", "继续吧", "继续办", "继续干", "接着办", "接着干", "接着来",
        "办吧", "干吧", "开干", "开工", "去办", "去干",
    )
    private val CHANGE = setOf(
        "改", "盖", "再改", "要改", "得改", "改改", "再改改", "改一下", "改一改",
        "修改", "修改下", "修改一下", "调整", "调整下", "调整一下", "重写", "换个写法", "还得改",
    )
    private val DROP = setOf(
        "算了", "算啦", "散了", "不", "别", "不用", "不用了", "不用啦", "不要", "不要了", "不要啦",
        "不了", "别了", "取消", "免了", "拉倒", "放弃", "先不", "先不发", "先不用", "先不要",
        "暂不", "不行", "不可以", "不发", "不办了", "不发了", "不建了", "不搞了", "不弄了",
        "不整了",
    )
    private val HOLD = setOf(
        "再想想", "想想", "等等", "等一下", "等会儿", "等一会", "先放着", "先不急", "一会儿再说",
        "待会儿再说", "回头再说", "以后再说",
    )

    /** One trailing particle strips before a second check — so a warm go ("好的吧") survives while
     *  a particle-masked drop ("不用了吧") still lands. */
    private val PARTICLES = setOf('吧', '嘛', '呢', '啊', '哦', '哈', '呀', '了', '啦', '呗', '嘞', '咯', '喽')

    fun of(raw: String): Verdict? {
        val t = raw.replace(Regex("[^\\p{IsHan}A-Za-z0-9]"), "").lowercase()
        if (t.isEmpty() || t.length > MAX_CHARS) return null
        verdictDirect(t)?.let { return it }
        // Only one particle strips, and only from lines of two or more chars: "不用了吧" becomes "不用了"
        // and drops, while "好的吧吧" becomes "好的吧" and stays null.
        val stripped = if (t.length >= 2 && t.last() in PARTICLES) t.dropLast(1) else t
        // A line with no particle to strip gets no second check.
        if (stripped.isEmpty() || stripped == t) return null
        return verdictDirect(stripped)
    }

    /** Drop is checked first, then hold, go and change. */
    private fun verdictDirect(t: String): Verdict? {
        // Order only matters for a phrase placed in more than one set.
        if (t in DROP) return Verdict.DROP
        if (t in HOLD) return Verdict.HOLD
        if (t in GO) return Verdict.GO
        if (t in CHANGE) return Verdict.CHANGE
        return null
    }

    /** A whole resolving line, after punctuation strips, is at most this many chars. */
    private const val MAX_CHARS = 6
}
