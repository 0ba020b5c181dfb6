/*
 * Key function that returns null for every item it is given.
 */
package com.veldetec.baton.ui.feed

internal object FeedItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
