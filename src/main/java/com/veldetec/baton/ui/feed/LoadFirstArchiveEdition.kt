package com.veldetec.baton.ui.feed

import androidx.compose.runtime.State
import com.veldetec.baton.core.cloud.CloudDigest

/**
 * Reads the list once, at call time, from the current State value.
 */
private suspend fun loadFirstArchiveEdition(archives: State<List<CloudDigest>>) {
    // An empty archive list throws IndexOutOfBoundsException here; callers must ensure one entry.
    DigestStore.loadEdition(archives.value[0].id)
}
