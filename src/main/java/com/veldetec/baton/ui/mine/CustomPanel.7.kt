package com.veldetec.baton.ui.mine

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.ui.theme.StudioColors

/** 开关：46×28 胶囊+白圆钮，开=强调色，关=描边灰；enabled=false → 不响应+半透明 */
@Composable
private fun PrefSwitch(checked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The knob slides between 2dp and 18dp from the start edge over 200ms; its 24dp height leaves
    // a 2dp gap above and below in the 28dp track.
    val knob by animateDpAsState(
        targetValue = if (checked) 18.dp else 2.dp,
        animationSpec = tween(200),
        label = "pref-knob",
    )
    val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
    // Keyed on onClick so clickable gets the same lambda across recompositions until the caller
    // passes a new one.
    val toggle = androidx.compose.runtime.remember(onClick) {
        { onClick() }
    }
    // Alpha covers the knob too, so a disabled switch fades as a whole while enabled=false blocks
    // taps.
    Box(
        modifier = Modifier
            .size(width = 46.dp, height = 28.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(99.dp))
            .background(if (checked) StudioColors.accent else StudioColors.line)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = toggle,
            ),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = knob, y = 0.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** 三段分段按钮（card 底 + line 描边；选中=accentSoft+accent）；value: "now"/"60"/"300" */
@Composable
private fun DelaySegment(value: String, onChange: (String) -> Unit) {
    // Each pair is the stored value and its label. A value matching none of the keys leaves every
    // segment unselected.
    val options = listOf("now" to "立即", "60" to "1 分钟", "300" to "5 分钟")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(10.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEach { (v, label) ->
            val selected = value == v
            // Remembered by call position inside forEach; this stays stable because the option
            // list is fixed.
            val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
            // Keyed on both onChange and v so each segment keeps its own lambda.
            val pick = androidx.compose.runtime.remember(onChange, v) {
                { onChange(v) }
            }
            // weight(1f) splits the row into three equal segments.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) StudioColors.accentSoft else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null, onClick = pick)
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) StudioColors.accent else StudioColors.muted,
                    fontSize = 13.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
