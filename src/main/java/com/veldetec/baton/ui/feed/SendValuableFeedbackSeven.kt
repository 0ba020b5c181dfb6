package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendValuableFeedbackSeven(item: CloudDigestItem) {
    // Same "valuable" label as the other valuable senders; keep them identical.
    DigestStore.feedback(item, "valuable")
}
