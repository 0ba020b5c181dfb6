/*
 * Holds one indexed message row: sid, role, text and ts.
 */
package com.veldetec.baton.data

data class MsgIdxRow(val sid: String, val role: String, val text: String, val ts: Long)
