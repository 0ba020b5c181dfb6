/*
 * Serializable wrapper for a list of monitor events, which defaults to empty when absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class MonitorEventsData(val events: List<CloudMonitorEvent> = emptyList())
