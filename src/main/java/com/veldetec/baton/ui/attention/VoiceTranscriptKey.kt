/*
 * Lets a lazy list ask for keys by index alone; items[i] throws when out of range.
 */
package com.veldetec.baton.ui.attention

/** item key：把下标和对应元素交给外部的 key 函数 */
internal class VoiceTranscriptKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
