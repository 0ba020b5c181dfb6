package com.veldetec.baton.core.fmt

/** 判断两条用户发言是否同一轮：去首尾空白、合并连续空白后相等。 */
object TurnKey {
    private val ws = Regex("\\s+")

    fun same(a: String, b: String): Boolean = key(a) == key(b)

    private fun key(s: String) = s.trim().replace(ws, " ")
}
