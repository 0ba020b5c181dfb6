/*
 * Holds one pending item's row data, including its confidence score.
 */
package com.veldetec.baton.ui.tasks

data class PendingUi(val id: String, val title: String, val category: String, val confidence: Float)
