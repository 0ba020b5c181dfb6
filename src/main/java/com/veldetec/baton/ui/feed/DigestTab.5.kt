package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.ui.components.BleedDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

@Composable
private fun MiniBadge(
    label: String,
    background: Color,
    textColor: Color,
    emphasized: Boolean = false,
) {
    // A 99.dp corner radius exceeds half the badge height, so it always renders as a pill whatever
    // the label length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 1.dp),
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 17.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun RowTitle(
    text: String,
    muted: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = if (muted) StudioColors.muted else StudioColors.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 21.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

@Composable
private fun RowScope.ValuedBadge() {
    // Line height equals font size so the padding alone sets the chip height; it centers against
    // the title even though the row aligns to Top.
    Text(
        text = "有价值",
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .clip(RoundedCornerShape(6.dp))
            .background(StudioColors.good.copy(alpha = 0.09f))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = StudioColors.good,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 11.sp,
    )
}

@Composable
private fun DigestRowWithDetail(
    item: CloudDigestItem,
    subtitle: String,
    expanded: Boolean,
    note: String,
    onClick: () -> Unit,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    isSelected: Boolean,
    isMarked: Boolean,
    onFeedback: (String) -> Unit,
    onMore: () -> Unit,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        leading?.invoke(this)
        // Weight 1f gives the title all width left after the badge and slots, so they keep their
        // natural size and only the title ellipsizes. A non-null read_at dims it.
        RowTitle(item.title, muted = item.read_at != null, modifier = Modifier.weight(1f))
        // Only the exact feedback value "valuable" shows the badge; any other value shows nothing.
        if (item.feedback == "valuable") ValuedBadge()
        trailing?.invoke(this)
    }
    // The detail section is only shown below an expanded row.
    if (expanded) {
        BleedDivider()
        ItemDetail(item, subtitle, note, isSelected, isMarked, onFeedback, onOpen, onDismiss, onMore)
    }
}
