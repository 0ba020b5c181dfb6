package com.veldetec.baton.ui.tasks

/**
 * status is plain text, and no value set is enforced here.
 */
internal data class PlanItem(val text: String, val status: String)
