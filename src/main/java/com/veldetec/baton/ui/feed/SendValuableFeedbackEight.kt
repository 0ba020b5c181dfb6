package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

private suspend fun sendValuableFeedbackEight(item: CloudDigestItem) {
    // Sends "valuable" for this item; a misspelled label still compiles.
    DigestStore.feedback(item, "valuable")
}
