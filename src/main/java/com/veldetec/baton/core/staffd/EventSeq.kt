package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** 会话事件里只取 seq。 */
@Serializable
data class EventSeq(val seq: Long = 0)
