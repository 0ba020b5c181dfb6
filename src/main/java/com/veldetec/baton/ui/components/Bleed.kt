package com.veldetec.baton.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.theme.StudioColors

/**
 * Full-bleed color band (card background) extending edge to edge. Its content inset is
 * defined by the child composables — pass pre-padded content (e.g. a BleedRow, which is
 * both a row and its own inset).
 */
@Composable
fun BleedSection(
    modifier: Modifier = Modifier,
    color: Color = StudioColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth().background(color), content = content)
}

/** A full-bleed vertical spacer. */
@Composable
fun SectionGap(height: Dp = StudioLayout.gap) {
    Box(Modifier.fillMaxWidth().height(height))
}

/** Full-bleed padded block on the card background — the standard inset content block. */
@Composable
fun BleedBlock(
    modifier: Modifier = Modifier,
    top: Dp = 14.dp,
    bottom: Dp = 14.dp,
    color: Color = StudioColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes to the inner column, not the band, so any padding it adds sits
    // inside the colored area and the band always spans the full width.
    BleedSection(color = color) {
        Column(
            modifier.fillMaxWidth().padding(
                start = StudioLayout.gutter, top = top,
                end = StudioLayout.gutter, bottom = bottom,
            ),
            content = content,
        )
    }
}

/** A section tick-band: dim, non-bold heading over the page background. */
@Composable
fun SectionBand(
    text: String,
    modifier: Modifier = Modifier,
    top: Dp = 14.dp,
    bottom: Dp = 7.dp,
    color: Color = StudioColors.muted,
    fontSize: Int = 12,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    // Drawn on the page background rather than the card color, so the band separates card sections
    // instead of joining them.
    Box(modifier.fillMaxWidth().background(StudioColors.bg)) {
        Text(
            text,
            Modifier.fillMaxWidth().padding(
                start = StudioLayout.gutter, top = top,
                end = StudioLayout.gutter, bottom = bottom,
            ),
            color = color, fontSize = fontSize.sp, fontWeight = fontWeight,
        )
    }
}

/** Alignment hairline inset from the edges. */
@Composable
fun InsetDivider(
    start: Dp = StudioLayout.gutter,
    end: Dp = StudioLayout.gutter,
    color: Color = StudioColors.line,
) {
    // Padding comes before background, so only the inset span is painted; reversing the order
    // would draw the line edge to edge.
    Box(Modifier.fillMaxWidth().padding(start = start, end = end).height(1.dp).background(color))
}

/** Divider flush across the full content width. */
@Composable
fun BleedDivider(color: Color = StudioColors.line) = InsetDivider(start = 0.dp, end = 0.dp, color = color)

/** Full-width, vertically centered row with its own inset; clickable without ripple when [onClick] is set. */
@Composable
fun BleedRow(
    modifier: Modifier = Modifier,
    vertical: Dp = StudioLayout.rowV,
    horizontal: Dp = StudioLayout.gutter,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered even when onClick is null, so composition stays stable if onClick is set or
    // cleared later.
    val interaction = remember { MutableInteractionSource() }
    // The click is added before the padding, so the inset area also responds to taps, not just the
    // content.
    Row(
        modifier = modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick) else Modifier)
            .padding(horizontal = horizontal, vertical = vertical),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
