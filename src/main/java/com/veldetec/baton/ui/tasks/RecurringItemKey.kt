package com.veldetec.baton.ui.tasks

// Adapts a per-item key function to an index-based one.
internal class RecurringItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Index must be within items, and keys must stay unique per list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
