package com.veldetec.baton.ui.tasks

// Adapts a per-item content type function to an index-based one.
internal class RecurringItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Reads the captured items, so an index past its end throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
