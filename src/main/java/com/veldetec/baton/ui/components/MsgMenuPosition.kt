/*
 * Places a popup with its top-left corner at the press point, clamped to stay at least 12 px
 * inside the window on each axis.
 */
package com.veldetec.baton.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * 菜单浮于指尖附近：以按压点（锚点左上算起）为基准，coerceIn 兜底防被裁出屏外。
 */
internal class MsgMenuPosition(private val press: Offset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        val pad = 12
        // For example, with window width 1080, popup width 300 and pad 12, x can range over
        // 12..768, so a press at 900 gives 768. coerceAtLeast keeps the upper bound at pad or
        // above, because coerceIn throws when its maximum is below its minimum.
        val x = (anchorBounds.left + press.x.roundToInt())
            .coerceIn(pad, (windowSize.width - popupContentSize.width - pad).coerceAtLeast(pad))
        // 锚点加上 press 即按压点位置。
        val y = (anchorBounds.top + press.y.roundToInt())
            .coerceIn(pad, (windowSize.height - popupContentSize.height - pad).coerceAtLeast(pad))
        return IntOffset(x, y)
    }
}
