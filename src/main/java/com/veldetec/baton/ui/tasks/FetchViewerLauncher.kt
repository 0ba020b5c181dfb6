/*
 * Turns a screen name into a background fetch, usable wherever a (String) -> Unit callback is
 * expected.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FetchViewerLauncher(
    private val scope: CoroutineScope,
    private val c: AppContainer,
    private val ref: AgentSessionRef,
    private val viewer: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Returns at once; the viewer updates later, and only when the fetch succeeds.
        scope.launch { fetchViewer(c, ref, name, viewer) }
    }
}
