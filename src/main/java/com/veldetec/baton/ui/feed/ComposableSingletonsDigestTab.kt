/*
 * Holds reusable composable lambdas for a digest feed list: a centred, muted placeholder text
 * wrapped in a full-bleed section, and two ink-coloured section bands used as list headers. The
 * list-item lambda reuses the column lambda as its content, so restyling that text also changes
 * the item.
 */
package com.veldetec.baton.ui.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.SectionBand
import com.veldetec.baton.ui.theme.StudioColors

// Shared composable lambdas of the digest tab that capture nothing.
internal object `ComposableSingletons$DigestTabKt` {

    /**
     * Fills the width and pads 26dp vertically, so the centred 13sp muted text sits in a band of
     * fixed height; its ColumnScope receiver fits the content slot that BleedSection takes below.
     */
    internal val `lambda$427233876`: @Composable ColumnScope.() -> Unit =
        {
            Text(
                text = "读取简报中…",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 26.dp),
                color = StudioColors.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }

    /**
     * List-item wrapper that passes the column lambda above as BleedSection's content rather than
     * redefining the text, so the two stay in step.
     */
    internal val `lambda$927909226`: @Composable LazyItemScope.() -> Unit =
        {
            BleedSection(content = `lambda$427233876`)
        }

    /**
     * Same padding, colour and 13sp size as the band below, so the two headers line up; only
     * the label differs.
     */
    internal val `lambda$1132369575`: @Composable LazyItemScope.() -> Unit =
        {
            SectionBand("进展", top = 8.dp, bottom = 8.dp, color = StudioColors.ink, fontSize = 13)
        }

    /**
     * Uses the same padding, colour and 13sp size as the band above, with only the label
     * differing, so edit both together to keep the headers aligned.
     */
    internal val `lambda$1711135720`: @Composable LazyItemScope.() -> Unit =
        {
            SectionBand("可扫", top = 8.dp, bottom = 8.dp, color = StudioColors.ink, fontSize = 13)
        }
}
