package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** POST /attention/:id/answer 的结果。 */
@Serializable
data class AttentionAnswerResult(val ok: Boolean = false)
