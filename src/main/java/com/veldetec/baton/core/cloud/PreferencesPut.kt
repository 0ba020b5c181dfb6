/*
 * Serializable payload of four time strings and a nullable notes flag, with the property names
 * used as keys.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesPut(
    val morning_time: String,
    val evening_time: String,
    val stock_am_time: String,
    val stock_pm_time: String,
    val notes_disabled: Boolean?,
)
