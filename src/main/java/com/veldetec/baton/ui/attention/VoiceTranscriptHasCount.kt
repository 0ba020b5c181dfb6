package com.veldetec.baton.ui.attention

/**
 * Zero or negative lengths mean no transcript; any positive length counts.
 */
private fun voiceTranscriptHasCount(transcriptLength: Int): Boolean = transcriptLength > 0
