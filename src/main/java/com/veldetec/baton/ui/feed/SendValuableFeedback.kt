package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Must run inside a coroutine because feedback is a suspend call.
 */
private suspend fun sendValuableFeedback(item: CloudDigestItem) {
    // The label "valuable" is a raw string literal, unchecked by the compiler.
    DigestStore.feedback(item, "valuable")
}
