package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

internal suspend fun fetchViewer(c: AppContainer, ref: AgentSessionRef, name: String, viewer: MutableState<String>) {
    // Only a successful fetch writes viewer, replacing its whole content.
    runCatching { c.stafd.fetchSessionScreen(ref.sid, name) }.onSuccess { viewer.value = it }
    // failures are ignored; the viewer keeps its current content
}
