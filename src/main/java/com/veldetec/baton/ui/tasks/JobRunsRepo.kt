/*
 * Keeps the tasks screen's jobs and pending items in state flows that ack updates.
 */
package com.veldetec.baton.ui.tasks

import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory demo data for the tasks screen. */
object JobRunsRepo {
    val jobs = MutableStateFlow(
        listOf(
            JobUi("morning-scan", "晨间巡检", listOf("08:00"), true, "degraded",
                1793252900965L, 12, 3),
        )
    )
    val pending = MutableStateFlow(
        listOf(
            PendingUi("p1", "关于召开临时股东大会的通知", "unknown", 0.30f),
            PendingUi("p2", "海外子公司增资公告", "unknown", 0.40f),
        )
    )

    fun ack(id: String, category: String) {
        // Replaces the list with a filtered copy so collectors see the change; an id that matches
        // nothing removes nothing.
        pending.value = pending.value.filterNot { it.id == id }
    }
}
