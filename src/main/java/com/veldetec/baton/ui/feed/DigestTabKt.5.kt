package com.veldetec.baton.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.cloud.StockTech
import com.veldetec.baton.core.cloud.StockVerdict
import com.veldetec.baton.core.fmt.trendClass
import com.veldetec.baton.core.fmt.trendLabel
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

// Draws the stock block: a verdict header with stance and impact badges, an optional
// explanation line, and an optional technical trend row for a given stock.
@Composable
private fun StockBlock(verdict: StockVerdict, tech: StockTech?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clickable name without a ripple indication
            Row(
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onClick() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(verdict.name, color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Normal)
                Text("›", color = StudioColors.muted, fontSize = 14.sp, modifier = Modifier.padding(start = 2.dp))
            }
            val (stBg, stFg) = stanceTone(verdict.stance)
            MiniBadge(verdict.stance, stBg, stFg)
            // An empty impact drops the badge entirely, so no label with a blank suffix is shown.
            if (verdict.impact.isNotEmpty()) {
                // Only the exact impact value "高" gets the warning colours; any other non-empty
                // value falls back to the muted panel tones.
                val hi = verdict.impact == "高"
                MiniBadge("大波动风险·" + verdict.impact,
                    if (hi) StudioColors.warnSoft else StudioColors.panelSoft,
                    if (hi) StudioColors.warn else StudioColors.muted)
            }
        }
        // An empty explanation is omitted along with its 6dp top gap.
        if (verdict.why.isNotEmpty()) {
            Text(verdict.why, color = StudioColors.ink, fontSize = 13.sp, lineHeight = 22.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
        // Without technical data the trend row and its top spacing are skipped; the verdict still
        // renders.
        if (tech != null) {
            // The colours come from the trend's class, while the badge text uses the raw trend.
            val (tbg, tfg) = trendTone(trendClass(tech.trend))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 6.dp)) {
                MiniBadge(trendLabel(tech.trend), tbg, tfg)
                // The weight lets this text take the width left after the badge, so long lines
                // wrap instead of pushing the badge out.
                Text(techLine(tech), color = StudioColors.muted, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}
