package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Sends the fixed label "mute"; the store receives exactly this string.
 */
private suspend fun submitMute(item: CloudDigestItem) {
    DigestStore.feedback(item, "mute")
}
