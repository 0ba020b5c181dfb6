package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendMuteFeedbackSix(item: CloudDigestItem) {
    // Same "mute" label as the other mute senders; change them together.
    DigestStore.feedback(item, "mute")
}
