/*
 * Serializable wrapper for a balance, null when the decoded input omits it.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class BalanceData(val balance: Double? = null)
