/*
 * Callback that writes the given text directly into the viewer state.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

internal class SetViewerAction(private val viewer: MutableState<String>) : (String) -> Unit {
    override fun invoke(s: String) { viewer.value = s }
}
