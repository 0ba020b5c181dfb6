/*
 * Key function that returns null for every item it receives.
 */
package com.veldetec.baton.ui.tasks

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
