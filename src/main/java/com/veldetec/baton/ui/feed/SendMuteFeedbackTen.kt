package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendMuteFeedbackTen(item: CloudDigestItem) {
    // The label is a plain string, so typos compile without error.
    DigestStore.feedback(item, "mute")
}
