package com.veldetec.baton.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.SourceHealth
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.core.cloud.StockTech
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

/** 过滤切换的 ghost toggle：整行可点、无点击涟漪，文字颜色默认 ink。 */
@Composable
private fun FullGhostToggle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = StudioColors.ink,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition; with indication = null,
    // presses show no ripple.
    val hs = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = hs, indication = null, onClick = onClick)
            .padding(horizontal = StudioLayout.gutter, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text,
            color = color,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
        )
    }
}

/**
 * "被筛掉"条目的降权行骨架：只列标题（必要时在下方附一段来源说明），
 * 以次要信息样式出现（muted / 14sp / 常规字重），末尾细分割线。
 * [content] 为标题右侧的动作区；[onTitleClick] 非空时标题可点。
 */
@Composable
private fun DroppedRow(
    text: String,
    highlight: Boolean,
    subtitle: String?,
    onTitleClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text,
            color = StudioColors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
            modifier = Modifier
                .weight(1f)
                .let { if (onTitleClick != null) it.clickable { onTitleClick() } else it },
        )
        // The title takes weight(1f), so the action area keeps its own width at the row's end.
        content()
    }
    // The subtitle sits below the Row, not inside it, so it spans the full width under both the
    // title and the action area.
    if (subtitle != null) {
        Text(
            subtitle,
            color = StudioColors.ink,
            fontSize = 12.5.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(start = StudioLayout.gutter, end = StudioLayout.gutter, bottom = 10.dp),
        )
    }
    // The divider comes after the optional subtitle, so it always closes the whole entry.
    InsetDivider()
}

/**
 * An id missing from the map falls back to a fixed label, so the result is never null.
 */
private fun subNameOf(subId: String, subById: Map<String, CloudSubscription>): String =
    subById[subId]?.name ?: "其他来源"

/** 源名在健康表中且检查未通过时为 true。 */
private fun sourceBadOf(name: String, health: Map<String, SourceHealth>): Boolean =
    health[name]?.let { !it.ok } == true

/** 按源名找到订阅，再以其 feed_url 取技术卡；同名候选取 [subs] 中第一个。 */
private fun cardTechOf(name: String, subs: List<CloudSubscription>, cards: Map<String, StockCardInfo>): StockTech? {
    val sub = subs.firstOrNull { it.name == name } ?: return null
    // No feed_url, or no card for it, gives null, the same as no matching name.
    val fu = sub.feed_url ?: return null
    return cards[fu]?.tech
}
