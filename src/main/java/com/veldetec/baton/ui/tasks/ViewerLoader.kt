package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches a named session screen and shows it in the viewer.
class ViewerLoader(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val ref: AgentSessionRef,
    private val viewer: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Runs on scope, so invoke returns at once and the viewer changes later, or not at all if
        // scope is cancelled.
        scope.launch {
            // A failed fetch leaves the viewer unchanged.
            runCatching { container.stafd.fetchSessionScreen(ref.sid, name) }
                .onSuccess { setViewer(viewer, it) }
        }
    }
}
