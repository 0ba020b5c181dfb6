package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Passes the whole item, not just its id, with label "valuable".
 */
private suspend fun submitValuable(item: CloudDigestItem) {
    DigestStore.feedback(item, "valuable")
}
