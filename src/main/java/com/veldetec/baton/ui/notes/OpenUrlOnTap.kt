/*
 * Waits for one press and release in a pointer-input scope. It maps the release point to a
 * character offset using the stored text layout, then opens the URL annotation at that offset. The
 * release is consumed only when it hits a link, so other taps still reach other handlers.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun AwaitPointerEventScope.openUrlOnTap(
    layout: MutableState<TextLayoutResult?>,
    text: AnnotatedString,
    uriHandler: UriHandler,
) {
    // 先等按下（已被消费的按下也算），再等抬起。
    awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation() ?: return // 手势被取消（没抬起事件）→ 什么都不做

    // A tap that arrives while no layout is stored is ignored.
    val result = layout.value ?: return
    val offset = result.getOffsetForPosition(up.position)
    // Start and end are the same offset, so only annotations covering that character match; if
    // several do, the first one is used.
    val url = text.getStringAnnotations(tag = "URL", start = offset, end = offset).firstOrNull() ?: return
    up.consume() // 只有确认点中了 URL 才消费
    try {
        uriHandler.openUri(url.item)
    } catch (_: Exception) {
        // 无处理应用或 URL 非法——吞掉
    }
}
