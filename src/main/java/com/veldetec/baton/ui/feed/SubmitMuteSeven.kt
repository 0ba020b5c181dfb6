package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * File-private, so this submitMute is reachable only from this file.
 */
private suspend fun submitMute(item: CloudDigestItem) {
    DigestStore.feedback(item, "mute")
}
