package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.components.BrandMark
import com.veldetec.baton.ui.theme.StudioColors

// Greets the user with suggestion cards before a conversation starts.
@Composable
private fun EmptyState(onSuggestionClick: (String) -> Unit) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(size = 52.dp)
        Text(
            "你的小元已上线",
            color = StudioColors.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp),
        )
        // TextAlign.Center keeps a wrapped tagline centred. The Column's horizontalAlignment only
        // positions the Text's box.
        Text(
            "把工作交给我，时间还给你",
            color = StudioColors.muted,
            fontSize = 13.5.sp,
            modifier = Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
        )
        // widthIn caps the suggestion list at 340dp on wide screens, and each card fills only up
        // to that cap.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .padding(top = 22.dp)
                .widthIn(max = 340.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Modifier order matters. clip comes before background and clickable so the fill and
            // the press ripple stay inside the rounded corners. clickable comes before padding so
            // the padded area is tappable too. Each card passes its own string to
            // onSuggestionClick.
            SUGGESTIONS.forEach { s ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StudioColors.card)
                        .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
                        .clickable { onSuggestionClick(s) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(s, color = StudioColors.ink, fontSize = 14.sp)
                }
            }
        }
    }
}
