/*
 * Turns a list index into the content type of that entry.
 */
package com.veldetec.baton.ui.tasks

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<UiEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
