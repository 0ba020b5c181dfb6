package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Same fixed "mute" label as the other submitMute functions in this package.
 */
private suspend fun submitMute(item: CloudDigestItem) {
    DigestStore.feedback(item, "mute")
}
