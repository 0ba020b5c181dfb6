package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** One file system entry: name, directory flag, size and modification time. */
@Serializable data class FsEntry(val name: String = "", val dir: Boolean = false, val size: Long = 0, val mtime: Long = 0)
