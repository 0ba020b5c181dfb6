package com.veldetec.baton.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Global search query text, shared as observable state. */
object SearchQuery {
    /**
     * Starts empty; composables reading q.value recompose whenever it is reassigned.
     */
    val q: MutableState<String> = mutableStateOf("")
}
