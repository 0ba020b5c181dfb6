package com.veldetec.baton.ui.tasks

/**
 * A content-type function that returns null for every item it gets.
 */
internal object TimerJobNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
