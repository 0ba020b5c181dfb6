/*
 * Maps an index to the contentType of the item at that index.
 */
package com.veldetec.baton.ui.tasks

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
