/*
 * Reports a null content type for every index, though items[i] is still read and bounds-checked.
 */
package com.veldetec.baton.ui.attention

internal class VoiceTranscriptContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
