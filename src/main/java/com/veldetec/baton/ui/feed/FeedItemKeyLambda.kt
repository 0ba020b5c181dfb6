/*
 * Maps an index to its item's key through the held list.
 */
package com.veldetec.baton.ui.feed

private class FeedItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
