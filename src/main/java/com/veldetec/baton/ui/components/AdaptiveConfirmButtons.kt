/*
 * Both composables measure their button labels as single lines, then use the width that
 * BoxWithConstraints reports to choose a layout. If every label fits in its half of the width, the
 * buttons sit side by side in a Row. Otherwise they stack in a Column with the primary action on
 * top. The measurement has to happen before layout so that the choice of branch can depend on the
 * measured widths.
 */
package com.veldetec.baton.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.theme.StudioColors
import kotlin.math.roundToInt

/**
 * Confirmation buttons without outlined backgrounds, just text labels.
 * Placed side by side with a hairline divider when both labels fit in half the width,
 * otherwise stacked with confirm on top and cancel below.
 */
@Composable
fun AdaptiveConfirmButtons(
    confirmText: String,
    cancelText: String,
    isDestructive: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The measurer is remembered across recompositions, but measure is still called on every
    // composition, so the widths follow any change to the text or the ambient style.
    val m = rememberTextMeasurer()
    val base = LocalTextStyle.current
    // The label is measured with the same size and weight that the confirm Text uses below, so the
    // fit test matches the rendered width. If one style changes without the other, a label can be
    // clipped or wrapped in the side-by-side layout.
    val confirmW = m.measure(confirmText, base.copy(fontSize = 14.5.sp, fontWeight = if (isDestructive) FontWeight.Bold else FontWeight.SemiBold)).size.width
    val cancelW = m.measure(cancelText, base.copy(fontSize = 14.5.sp)).size.width

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The divider is rounded to whole pixels, as constraints are. For example, at density
        // 2.625 the 1.dp divider becomes 3px.
        val dividerPx = with(LocalDensity.current) { 1.dp.toPx().roundToInt() }
        // Integer division gives each weighted Box's share of the width left after the divider.
        // For example, with maxWidth 1080 and a 3px divider, halfPx is (1080 - 3) / 2 = 538.
        val halfPx = (constraints.maxWidth - dividerPx) / 2

        // Both labels must fit, so one long label is enough to stack both buttons. A label exactly
        // equal to halfPx still counts as fitting.
        if (confirmW <= halfPx && cancelW <= halfPx) {
            // Side-by-side, hairline vertical divider between buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Because both Boxes use weight(1f), the Row gives each one exactly the half that
                // halfPx predicts.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = confirmText,
                        color = if (isDestructive) StudioColors.bad else StudioColors.accent,
                        fontSize = 14.5.sp,
                        fontWeight = if (isDestructive) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }
                // The divider uses the same 44.dp minimum height as the buttons, so it spans the
                // full height of the row.
                Box(modifier = Modifier.width(1.dp).heightIn(min = 44.dp).background(StudioColors.line))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = cancelText, color = StudioColors.muted, fontSize = 14.5.sp)
                }
            }
        } else {
            // Stacked: confirm on top, cancel below, separated by a hairline
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Confirm — top
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) {
                    // This Text repeats the colour and weight rules of the side-by-side branch, so
                    // the confirm label looks the same in either layout.
                    Text(
                        text = confirmText,
                        color = if (isDestructive) StudioColors.bad else StudioColors.accent,
                        fontSize = 14.5.sp,
                        fontWeight = if (isDestructive) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }

                // Hairline divider
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))

                // Cancel — below
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = cancelText, color = StudioColors.muted, fontSize = 14.5.sp)
                }
            }
        }
    }
}

/**
 * Adaptive navigation buttons: back (outline) + next (primary).
 * Falls back to Column (next on top, back below) when text is too long for side-by-side.
 */
@Composable
fun AdaptiveNavButtons(
    backText: String,
    nextText: String,
    onBack: () -> Unit,
    onNext: () -> Unit,
    nextEnabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Unlike the confirm buttons, these labels get extra horizontal room (gapPx) in the fit test,
    // so a label needs clear space around it to count as fitting.
    val m = rememberTextMeasurer()
    val base = LocalTextStyle.current
    val backW = m.measure(backText, base.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Medium)).size.width
    // The next label uses a larger, heavier style than the back label, so the same text can fit as
    // back but not as next.
    val nextW = m.measure(nextText, base.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)).size.width
    // Extra width added to each measured label
    val gapPx = with(LocalDensity.current) { 24.dp.toPx().roundToInt() }

    // gapPx is taken outside the constraints scope and added to each label. gapDp below is the
    // spacer between the two buttons.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val gapDp = 12.dp
        val gapDpPx = with(LocalDensity.current) { gapDp.toPx().roundToInt() }
        // For example, at density 3 with maxWidth 1080, the spacer is 36px and halfPx = 522. With
        // the 72px gapPx added, a label fits only if it is at most 450px wide.
        val halfPx = (constraints.maxWidth - gapDpPx) / 2
        // The test uses a strict greater-than, so a padded label exactly equal to halfPx keeps the
        // single row.
        val needTwoRows = backW + gapPx > halfPx || nextW + gapPx > halfPx

        if (!needTwoRows) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // Back comes first in the row, but it moves below next when the buttons stack.
                // Only next receives nextEnabled; back is always clickable.
                OutlineButton(text = backText, modifier = Modifier.weight(1f), onClick = onBack)
                Spacer(Modifier.width(gapDp))
                PrimaryButton(text = nextText, modifier = Modifier.weight(1f), onClick = onNext, enabled = nextEnabled)
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // When stacked, each button fills the width and next is placed first, so the
                // primary action stays on top.
                PrimaryButton(text = nextText, modifier = Modifier.fillMaxWidth(), onClick = onNext, enabled = nextEnabled)
                Spacer(Modifier.height(10.dp))
                OutlineButton(text = backText, modifier = Modifier.fillMaxWidth(), onClick = onBack)
            }
        }
    }
}
