/*
 * Reports context presence: only null fails, an empty string passes.
 */
package com.veldetec.baton.data

class ContextPresentCheck {
    fun check(context: String?): Boolean {
        return context != null
    }
}
