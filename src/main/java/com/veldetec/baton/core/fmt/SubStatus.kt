/*
 * Pairs a display tone with the status text that subStatus builds.
 */
package com.veldetec.baton.core.fmt

data class SubStatus(val tone: StatusTone, val text: String)
