package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendMuteFeedbackSeven(item: CloudDigestItem) {
    // Sends "mute" for this item; a misspelled label still compiles.
    DigestStore.feedback(item, "mute")
}
