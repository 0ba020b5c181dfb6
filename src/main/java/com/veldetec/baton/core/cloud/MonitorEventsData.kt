package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/**
 * A payload without "events" decodes to an empty list instead of failing.
 */
@Serializable
private data class MonitorEventsData(val events: List<CloudMonitorEvent> = emptyList())
