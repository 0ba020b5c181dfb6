package com.veldetec.baton.ui.tasks

/**
 * status is plain text, and no value set is enforced here.
 */
data class PlanItem(val text: String, val status: String)
