package com.veldetec.baton.ui.tasks

// 어시스턴트 응답 텍스트 엔트리.
data class AssistantEntry(val text: String, val ts: Long = 0) : UiEntry
