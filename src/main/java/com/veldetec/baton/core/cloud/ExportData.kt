/*
 * Serializable holder of markdown text, which is empty when absent from decoded input.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable internal data class ExportData(val markdown: String = "")
