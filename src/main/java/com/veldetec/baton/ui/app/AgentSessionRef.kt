/*
 * Immutable value pairing a session id with its project's details.
 */
package com.veldetec.baton.ui.app

/**
 * Equality compares all five fields; projectSource defaults to "cloud".
 */
data class AgentSessionRef(
    val sid: String,
    val projectId: String,
    val projectName: String,
    val path: String,
    val projectSource: String = "cloud"
)
