/*
 * A serializable seeding result: a seeded flag and a count, each defaulting when absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SeedData(
    val seeded: Boolean = false,
    val count: Int = 0,
)
