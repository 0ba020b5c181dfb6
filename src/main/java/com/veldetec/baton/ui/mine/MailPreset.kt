/*
 * Immutable value pairing an id and label with an smtp string.
 */
package com.veldetec.baton.ui.mine

internal data class MailPreset(val id: String, val label: String, val smtp: String)
