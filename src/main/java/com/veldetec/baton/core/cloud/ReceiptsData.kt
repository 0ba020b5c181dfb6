/*
 * Serializable list of task receipts with a total; absent fields decode as an empty list and zero.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptsData(val receipts: List<TaskReceipt> = emptyList(), val total: Long = 0)
