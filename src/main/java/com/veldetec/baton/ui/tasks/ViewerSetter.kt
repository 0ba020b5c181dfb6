package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

// Shows the given text in the viewer.
class ViewerSetter(
    private val viewer: MutableState<String?>
) : (String) -> Unit {
    /**
     * Lets a plain String callback show text without holding the viewer state.
     */
    override fun invoke(it: String) {
        setViewer(viewer, it)
    }
}
