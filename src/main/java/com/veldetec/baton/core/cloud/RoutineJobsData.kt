/*
 * Wraps a serializable list of jobs; a missing jobs field decodes as an empty list.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoutineJobsData(
    val jobs: List<RoutineJob> = emptyList()
)
