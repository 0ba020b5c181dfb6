package com.veldetec.baton.ui.tasks

/**
 * Maps a list index to that item's key through the given key function.
 */
internal class TimerPendingKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
