package com.veldetec.baton.ui.tasks

// Default per-item content type: every item maps to null.
internal object RecurringItemDefaultKey : (Any?) -> Any? {
    /**
     * Null puts every item in one shared content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
