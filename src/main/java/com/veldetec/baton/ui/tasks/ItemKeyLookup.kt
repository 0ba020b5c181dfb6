/*
 * Turns a list index into the key of that entry.
 */
package com.veldetec.baton.ui.tasks

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<UiEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
