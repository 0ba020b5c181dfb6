/*
 * Carries one preview's name, kind, size and mtime, plus optional text, encoding, mime and b64
 * values.
 */
package com.veldetec.baton.ui.detail

data class PreviewState(
    val name: String,
    val kind: String,
    val text: String?,
    val encoding: String?,
    val mime: String?,
    val b64: String?,
    val size: Long,
    val mtime: Long,
)
