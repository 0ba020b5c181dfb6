package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendMuteFeedbackEight(item: CloudDigestItem) {
    // Suspends until DigestStore.feedback returns; must be called from a coroutine.
    DigestStore.feedback(item, "mute")
}
