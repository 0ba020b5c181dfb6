package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** POST /digest/watch/close 的结果。 */
@Serializable
data class WatchCloseResult(val ok: Boolean = false, val note: WatchCloseNote? = null)
