/*
 * Serializable wrapper whose optional serverchan view decodes to null when absent.
 */
package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ServerChanData(val serverchan: ServerChanView? = null)
