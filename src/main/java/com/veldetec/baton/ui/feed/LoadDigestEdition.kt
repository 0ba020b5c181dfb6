package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.cloud.CloudDigest

/**
 * Only the digest's id reaches the store; other fields go unused.
 */
private suspend fun loadDigestEdition(digest: CloudDigest) {
    DigestStore.loadEdition(digest.id)
}
