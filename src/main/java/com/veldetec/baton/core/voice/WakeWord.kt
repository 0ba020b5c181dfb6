package com.veldetec.baton.core.voice

/**
 * 唤醒词 小元:把 STT 常见误写(晓元/萧远 …)归一成 [CANONICAL],并只在句首几个字内识别/剥除。
 */
object WakeWord {
    const val CANONICAL = "小元"
    const val HEAD_CHARS = 4

    // STT variants of 小元: 小/晓/筱 followed by a near-homophone of 元, except where the next
    // character turns it into an ordinary word (元素, 圆桌, …). Applied to the whole text.
    private val XIAO_VARIANT_REGEX: Regex = run {
        val xiao = "[小晓筱]"
        val rare = "[袁原源缘媛辕猿垣沅嫄螈橼鼋渊冤鸢鸳阮苑愿怨言颜严研延沿阎妍嫣焉彦艳谚芸昀筠匀悦粤玥岳宛婉琬莞扬]"
        Regex(
            "$xiao(?:" +
                "元(?!素|宝|旦|宵|气|音|年|凶|老|首)|" +
                "圆(?!点|圈|桌|球|饼|脸|环|柱|盘|满|润|珠|锥|弧|形)|" +
                "员(?!工|外)|" +
                "园(?!子|丁|林|区|艺|长)|" +
                "院(?!子|落|长|士|校|儿)|" +
                "云(?!朵|彩|层|端|梯)|" +
                "月(?!亮|牙|饼|份|光|球|儿)|" +
                "燕(?!子)|" +
                "岩(?!石|洞)|" +
                "盐(?!巴|粒)|" +
                "炎(?!症)|" +
                "眼(?!睛|神|镜|泪|皮|眶|光|界|前|里)|" +
                "演(?!员|出|讲|示|习|奏)|" +
                "羊(?!羔|肉|毛|群|角|皮)|" +
                "洋(?!葱|房|娃娃|人|气)|" +
                "阳(?!光|台|伞)|" +
                "杨(?!树|柳)|" +
                "样(?!子|本|式|品)|" +
                "完(?!全|美|成|整|毕)|" +
                "玩(?!具|笑|耍|偶|家|意)|" +
                "丸(?!子)|" +
                "碗(?!筷)|" +
                "晚(?!上|餐|会|霞|辈)|" +
                "运(?!气|动|输|营|算)|" +
                "孕(?!妇)|" +
                "韵(?!味)|" +
                "约(?!会|定|束)|" +
                "越(?!来)|" +
                "阅(?!读)|" +
                "远(?!处|方|近|离|景|足|见|程)|" +
                rare +
            ")"
        )
    }

    // Head-only variants: 肖/萧/少 + a 元-like character, or 校园 not followed by an ordinary
    // compound. Only matched at the start, after optional punctuation and an optional greeting
    // (喂/你好 …); that prefix (group 1) is kept.
    private val HEAD_TONE_SHIFT_REGEX: Regex = Regex(
        "^([\\s,，.。!！?？、:：;；—…~～「」『』\"'“”‘’（()）]*?(?:喂|嗨|嘿|哎|诶|欸|你好|您好|哈喽)?[\\s,，.。!！?？、:：;；]*)" +
            "(?:校园(?!里|内|外|网|卡|贷|招聘|生活|文化|安全|暴力|霸凌|春招|秋招|广播|歌手|足球)|" +
            "[肖萧少][元圆员园袁原源缘媛远苑院言颜严研云芸月悦])"
    )
    private val LEAD_PUNCT = Regex("^[\\s,，.。!！?？、:：;；—…~～「」『』\"'“”‘’（()）]+")
    private val TRIM_PUNCT = charArrayOf('，', '。', ' ', ',', '.', '！', '？', '!', '?', '、', '：', ':', '；', ';')
    private val FILLER_ONLY = Regex("^(?:啊|呀|呢|吧|哦|噢|喔|嗯|唉|诶|欸|哈|啦|嘛)+")

    fun normalize(raw: String): String {
        // An empty string is returned unchanged.
        if (raw.isEmpty()) return raw
        // The head pass runs first and keeps the greeting prefix, so "喂，萧远帮我" becomes "喂，小元帮我".
        // The general pass then catches 小/晓/筱 forms anywhere.
        val head = HEAD_TONE_SHIFT_REGEX.replace(raw) { match -> match.groupValues[1] + CANONICAL }
        return XIAO_VARIANT_REGEX.replace(head, CANONICAL)
    }

    // 唤醒词须在句首:去掉前导标点后,小元 出现在前 5 个字符内(index < 5)才算。
    fun hasWakeInHead(text: String): Boolean {
        val t = normalize(text)
        val i = LEAD_PUNCT.replaceFirst(t, "").indexOf(CANONICAL)
        // The wake word must start within the first 5 characters after leading punctuation. For
        // example, "请问小元" gives index 2, so it returns true.
        return i in 0..4
    }

    /**
     * Repeatedly strips 小元 found within the first 5 characters, together with the punctuation
     * and filler particles (啊/嗯 …) that follow it; the remaining text is trimmed of punctuation.
     */
    fun stripWakes(text: String): String {
        var s = LEAD_PUNCT.replaceFirst(normalize(text), "")
        var stripped = false
        while (true) {
            val i = s.indexOf(CANONICAL)
            // Each pass removes text, so the loop ends once no 小元 starts within the first 5
            // characters.
            if (i !in 0..4) break
            s = s.substring(i + CANONICAL.length)
                .trim(*TRIM_PUNCT)
                .replaceFirst(FILLER_ONLY, "")
                .trim(*TRIM_PUNCT)
            stripped = true
        }
        // A stripped string was already trimmed inside the loop.
        return if (stripped) s else s.trim(*TRIM_PUNCT)
    }
}
