/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.veldetec.baton.ui.notes

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
