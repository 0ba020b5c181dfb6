package com.veldetec.baton.ui.feed

import androidx.compose.runtime.State
import com.veldetec.baton.core.cloud.CloudDigest

/**
 * Throws IndexOutOfBoundsException when the list is empty, so callers must ensure at least one
 * digest exists.
 */
private suspend fun loadFirstDigestEdition(archives: State<List<CloudDigest>>) {
    // Reads the State once; later list changes do not trigger another load.
    DigestStore.loadEdition(archives.value[0].id)
}
