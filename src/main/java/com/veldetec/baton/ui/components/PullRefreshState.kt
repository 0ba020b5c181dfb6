package com.veldetec.baton.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 下拉刷新的可视状态:[pull]/[refreshing] 供组件外读取,[ready] 仅模块内部使用。
 */
class PullRefreshState {
    /**
     * Snapshot state, so composables reading pull or refreshing recompose on change; only code in
     * this module may write them.
     */
    var pull by mutableFloatStateOf(0f)
        internal set
    var refreshing by mutableStateOf(false)
        internal set
    /**
     * A plain field rather than state, so changing it never triggers recomposition.
     */
    internal var ready = false
}
