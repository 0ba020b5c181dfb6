/*
 * Holds one scheduled job's row data: run times, last status and item counts.
 */
package com.veldetec.baton.ui.tasks

data class JobUi(
    val id: String, val name: String, val times: List<String>, val enabled: Boolean,
    val lastStatus: String?, val lastFinishedAt: Long?, val itemsNew: Int, val itemsPending: Int,
)
