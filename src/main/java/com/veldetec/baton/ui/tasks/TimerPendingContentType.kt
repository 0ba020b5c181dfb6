/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.veldetec.baton.ui.tasks

internal class TimerPendingContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
