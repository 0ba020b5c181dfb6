/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.veldetec.baton.ui.notes

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
