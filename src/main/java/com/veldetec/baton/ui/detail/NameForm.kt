/*
 * Holds a name form's mode, its starting text and an optional target.
 */
package com.veldetec.baton.ui.detail

data class NameForm(val mode: String, val initial: String, val target: String?)
