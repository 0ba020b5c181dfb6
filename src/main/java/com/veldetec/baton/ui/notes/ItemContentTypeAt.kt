/*
 * Maps a list index to the content type computed from the item at that index.
 */
package com.veldetec.baton.ui.notes

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list's range throws from items[i].
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
