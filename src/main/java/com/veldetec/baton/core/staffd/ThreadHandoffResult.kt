/*
 * Serializable handoff result; missing fields decode as not ok with no injection targets.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
data class ThreadHandoffResult(val ok: Boolean = false, val injected_into: List<String> = emptyList())
