package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// A sent user message; pending and bad are observable state.
class UserEntry(val text: String, var images: List<String>, pending: Boolean, bad: Boolean = false, val ts: Long = 0L) : UiEntry { var pending by mutableStateOf(pending); var bad by mutableStateOf(bad) }
