package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

// 归档
@Serializable
internal data class ArchivesData(val archive: CloudDigest? = null, val archives: List<CloudDigest>? = null)
