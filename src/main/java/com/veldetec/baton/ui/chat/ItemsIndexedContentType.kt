package com.veldetec.baton.ui.chat

/** itemsIndexed 的 contentType 适配：取一次条目，contentType 一律 null。 */
class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here; null gives every row one shared content type.
        items[i]
        return null
    }
}
