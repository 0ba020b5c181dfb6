/*
 * Turns an index-and-item key function into an index-only key lookup.
 */
package com.veldetec.baton.ui.tasks

/**
 * An out-of-range index fails on the list read, before key runs.
 */
private fun <T> indexedDefaultKey(items: List<T>, key: (Int, T) -> Any): (Int) -> Any =
    { index -> key(index, items[index]) }
