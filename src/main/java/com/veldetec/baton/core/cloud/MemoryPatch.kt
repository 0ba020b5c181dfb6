package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 只传要改的字段 */
@Serializable
data class MemoryPatch(
    val title: String? = null,
    val body:  String? = null,
    val tags:  String? = null,
    val kind:  String? = null,
)
