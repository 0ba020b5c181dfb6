package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// A completed tool call: tool name, detail and result body, with an observable open flag.
class ToolRun(val tool: String, val detail: String, val body: String, val ok: Boolean, val img: String = "", val path: String = "") { var open by mutableStateOf(false) }
