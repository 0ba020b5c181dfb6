/*
 * True only for a positive length; zero and negative lengths give false.
 */
package com.veldetec.baton.ui.attention

internal fun voiceTranscriptHasCount(transcriptLength: Int): Boolean = transcriptLength > 0
