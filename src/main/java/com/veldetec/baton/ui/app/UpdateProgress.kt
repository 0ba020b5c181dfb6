/*
 * Shows a floating card near the bottom of the screen with the update version being downloaded,
 * its percent and a filled bar, driven by the updater's progress flow. The composable recomposes
 * on each new progress value and draws nothing while that value is null.
 */
package com.veldetec.baton.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.theme.StudioColors

/**
 * Floating update download progress; shown only while the updater's progress is non-null.
 */
@Composable
fun UpdateProgressOverlay() {
    // collectAsState subscribes during composition, and a null value returns before any layout is
    // emitted, so the overlay disappears as soon as progress clears.
    val progress = StudioApp.container.updater.progress.collectAsState().value ?: return

    // Fills the screen so the card can be bottom-centred, kept 78dp above the bottom edge.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 78.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The clip comes before the background so the card colour takes the rounded corners, and
        // the padding applied after the background insets the content inside the card.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(StudioColors.card)
                .padding(12.dp)
                .imePadding(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the remaining row width, which keeps the percent
                // text pinned to the right.
                Text("正在下载 Studio v${progress.version}", modifier = Modifier.weight(1f),
                    color = StudioColors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Text("${progress.percent}%", color = StudioColors.muted, fontSize = 12.5.sp)
            }
            // A grey 4dp track, with the filled bar aligned to its start.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(StudioColors.panelSoft),
                contentAlignment = Alignment.TopStart,
            ) {
                // The width fraction comes from percent, so 45 gives 0.45 of the track width.
                Box(
                    modifier = Modifier.fillMaxWidth(progress.percent / 100f).height(4.dp)
                        .clip(RoundedCornerShape(2.dp)).background(StudioColors.accent),
                )
            }
        }
    }
}
