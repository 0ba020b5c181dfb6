package com.veldetec.baton.core.cloud

/* === 长期记忆 === */

/** 小元脑图分组文案。 */
fun yuanKindLabel(kind: String): String = when (kind) {
    "profile" -> "我是谁"
    "preference" -> "喜好禁忌"
    "interest" -> "在关注"
    "routine" -> "作息习惯"
    "reference" -> "资料指针"
    "feedback" -> "你的纠正"
    "fact" -> "重要事实"
    "decision" -> "做过的决定"
    else -> kind
}

/** 来源标注文案。 */
fun yuanSourceLabel(source: String): String = when (source) {
    "consolidation" -> "小元学到的"
    "chat" -> "聊天里记下的"
    "seed" -> "从你的订阅和追踪导入"
    "user" -> "你让记的"
    else -> source
}

/** 脑图展示顺序。 */
val YUAN_KIND_ORDER = listOf(
    "feedback", "preference", "fact", "interest", "routine", "profile", "reference", "decision",
)
