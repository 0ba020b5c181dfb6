/*
 * Bundles a share, a device string and a cloud-disk flag into one immutable value.
 */
package com.veldetec.baton.ui.app

import com.veldetec.baton.core.staffd.FsShare

/**
 * cloudDisk defaults to false when callers omit it.
 */
data class FsBrowseRef(
    val share: FsShare,
    val device: String,
    val cloudDisk: Boolean = false,
)
