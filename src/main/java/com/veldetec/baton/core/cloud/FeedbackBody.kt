/*
 * Serializable body with one required feedback string, which has no default.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable internal data class FeedbackBody(val feedback: String)
