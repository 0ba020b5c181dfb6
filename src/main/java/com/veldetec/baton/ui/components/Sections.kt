/*
 * Draws a collapsible card section: a tappable header row holding a one-line title, an optional
 * one-line summary and a chevron, with the content shown below only while open. The open state
 * comes from the caller's `expanded` when it is non-null, and otherwise from a saveable local
 * flag. A header tap flips the local flag only in that second case, and always reports the
 * requested new state through `onToggle`. The column animates its size, so showing or hiding the
 * content resizes the card smoothly.
 */
package com.veldetec.baton.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.theme.StudioColors

/**
 * 通用折叠块:左侧大标题、右侧摘要 + ⌄ chevron。`expanded` 传值则受控;省略则内部 state 自驱。
 * `inset = true` 时不裁圆角,水平内边距改用 [StudioLayout.gutter]。
 */
@Composable
fun CollapseSection(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    expanded: Boolean? = null,
    inset: Boolean = false,
    onToggle: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Saveable so the uncontrolled state survives configuration changes; it starts closed and is
    // ignored whenever `expanded` is non-null.
    var inner by rememberSaveable { mutableStateOf(false) }
    // A non-null `expanded` wins, so a controlled section changes only when the caller passes a
    // new value.
    val isOpen = expanded ?: inner
    Column(
        modifier
            .fillMaxWidth()
            .then(if (!inset) Modifier.clip(RoundedCornerShape(12.dp)) else Modifier)
            .background(StudioColors.card)
            .animateContentSize(),
    ) {
        // Passed to `clickable` with a null indication, so taps on the header show no ripple.
        val interaction = remember { MutableInteractionSource() }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(interaction, null) {
                    // Only the uncontrolled mode flips the local flag here.
                    if (expanded == null) inner = !inner
                    // Uses `isOpen` from this composition: a closed section reports true, an open
                    // one reports false.
                    onToggle?.invoke(!isOpen)
                }
                .padding(horizontal = if (inset) StudioLayout.gutter else 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title the leftover width and ellipsizes it, so the summary and
            // chevron keep their natural width.
            Text(
                title, color = StudioColors.ink,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Both null and empty subtitles skip the summary text entirely.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle, color = StudioColors.muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // Rotated 180 degrees while open, so the down chevron points up.
            Icon(
                Lc.chevronDown,
                null, tint = StudioColors.muted,
                modifier = Modifier.padding(start = 6.dp).size(16.dp).rotate(if (isOpen) 180f else 0f),
            )
        }
        // Closed content leaves composition, so any state it remembers is dropped.
        if (isOpen) {
            Box(Modifier.padding(bottom = 6.dp)) { content() }
        }
    }
}
