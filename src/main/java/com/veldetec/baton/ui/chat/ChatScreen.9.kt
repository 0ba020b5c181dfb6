package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.theme.StudioColors

// Draws a bordered square tile holding an icon with a caption beneath it.
@Composable
private fun PlusTile(
    vector: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same source is kept across recompositions, and with indication set to null a press shows
    // no ripple or other highlight.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping comes before the background so the fill takes the rounded shape, and the border
        // traces that same 16 dp curve.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(StudioColors.bg)
                .border(1.dp, StudioColors.line, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // No content description is given because the clickable Column merges its children, so
            // the caption below names the whole tile.
            Icon(
                vector,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = StudioColors.ink,
            )
        }
        Text(
            label,
            modifier = Modifier.padding(top = 9.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
}
