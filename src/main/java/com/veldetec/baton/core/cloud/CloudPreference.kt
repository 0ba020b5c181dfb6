/*
 * Serializable preference record holding four strings and an optional flag.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty strings or a null flag.
 */
@Serializable
data class CloudPreference(
    val morning_time: String = "",
    val evening_time: String = "",
    val stock_am_time: String = "",
    val stock_pm_time: String = "",
    val notes_disabled: Boolean? = null,
)
