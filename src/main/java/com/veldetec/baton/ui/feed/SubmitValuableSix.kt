package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigestItem

/**
 * File-private top-level function; the identical name elsewhere in the package compiles.
 */
private suspend fun submitValuable(item: CloudDigestItem) {
    DigestStore.feedback(item, "valuable")
}
