/*
 * Maps a task state string to a badge: two known states get a label and tone, and any other value
 * is shown unchanged and dimmed.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.Composable
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone

/** 任务状态小徽章：执行中 / 停止中，其余状态原样显示。 */
@Composable
fun StateChip(state: String) {
    val (label, tone) = when (state) {
        "executing" -> "执行中" to BadgeTone.Accent
        "stopping" -> "停止中" to BadgeTone.Warn
        else -> state to BadgeTone.Dim
    }
    Badge(label, tone)
}
