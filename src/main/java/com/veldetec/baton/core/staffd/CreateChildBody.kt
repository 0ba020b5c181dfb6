/*
 * Serializable body of goal, kind and context strings, plus deps and out_artifacts, which default
 * to empty so decoded input may omit them.
 */
package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateChildBody(
    val goal: String,
    val kind: String,
    val context: String,
    val deps: List<String> = emptyList(),
    val out_artifacts: List<String> = emptyList(),
)
