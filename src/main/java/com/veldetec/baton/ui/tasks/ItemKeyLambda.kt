/*
 * Maps an index to the key of the item at that index.
 */
package com.veldetec.baton.ui.tasks

private class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
