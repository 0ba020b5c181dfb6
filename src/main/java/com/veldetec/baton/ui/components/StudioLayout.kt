package com.veldetec.baton.ui.components

import androidx.compose.ui.unit.dp

/** studio 视图布局常量。 */
object StudioLayout {
    /**
     * Also the horizontal padding of CollapseSection rows when inset is true.
     */
    val gutter = 16.dp   // 左右 inset
    val gap = 10.dp      // 元素间隙
    val rowV = 12.dp     // 行上下内边距
    val emptyPad = 24.dp // 空态上下留白
}
