package com.veldetec.baton.ui.tasks

// A rendered conversation entry.
sealed interface UiEntry

// 过程备注（task_note）与失败提示（task_failed / error）
data class NoteEntry(val text: String) : UiEntry
data class FailedEntry(val text: String) : UiEntry
