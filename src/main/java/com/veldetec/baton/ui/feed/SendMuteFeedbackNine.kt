package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendMuteFeedbackNine(item: CloudDigestItem) {
    // The mute label literal is repeated in several files; keep the spelling consistent.
    DigestStore.feedback(item, "mute")
}
