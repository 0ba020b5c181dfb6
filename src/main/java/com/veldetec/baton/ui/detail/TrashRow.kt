/*
 * One trash entry with id, name, orig, dir flag, size and at.
 */
package com.veldetec.baton.ui.detail

data class TrashRow(val id: String, val name: String, val orig: String, val dir: Boolean, val size: Long, val at: Long)
