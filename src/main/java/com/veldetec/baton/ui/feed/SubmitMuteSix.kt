package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Label must match the string the store expects for mute feedback.
 */
private suspend fun submitMute(item: CloudDigestItem) {
    DigestStore.feedback(item, "mute")
}
