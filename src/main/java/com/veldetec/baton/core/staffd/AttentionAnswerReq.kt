package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** POST /attention/:id/answer 的请求体。 */
@Serializable
internal data class AttentionAnswerReq(val answer: String, val verdict: String)
