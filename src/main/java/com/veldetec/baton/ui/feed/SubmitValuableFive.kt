package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * Private to this file, so same-named functions in sibling files never clash.
 */
private suspend fun submitValuable(item: CloudDigestItem) {
    DigestStore.feedback(item, "valuable")
}
