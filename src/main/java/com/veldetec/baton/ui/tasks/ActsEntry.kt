/*
 * Collects a run of back-to-back tool actions into one timeline cell that keeps every run, with
 * Compose state for whether it is expanded.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 相邻的工具动作合一块：连续的 toolRun 进同一格，单条格内直接显示自身文案，
// 多条才用计数汇总（runs 全量保留）；中间隔了其他条目就开新格。
class ActsEntry : UiEntry {
    val runs = mutableListOf<ToolRun>()
    // 格子是否展开
    var open by mutableStateOf(false)
}
