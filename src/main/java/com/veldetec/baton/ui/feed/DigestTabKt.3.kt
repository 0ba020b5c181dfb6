package com.veldetec.baton.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.core.cloud.StockVerdict
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Digest meta line: edition badge + date + optional latest link. */
@Composable
private fun ColumnScope.DigestHeaderRow(
    digest: CloudDigest,
    itemsState: State<List<CloudDigestItem>>,
    picked: List<CloudDigestItem>,
    note: String,
    atLatest: Boolean,
    feedState: State<MobileFeedState>,
    scope: CoroutineScope,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = StudioLayout.gutter,
                top = 14.dp,
                end = StudioLayout.gutter - 8.dp,
                bottom = 8.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MiniBadge(
            editionLabel(digest.edition),
            if (isFlash(digest.edition)) StudioColors.warnSoft else StudioColors.panelSoft,
            if (isFlash(digest.edition)) StudioColors.warn else StudioColors.muted,
            emphasized = true,
        )
        Text(dateLabel(digest.digest_date), color = StudioColors.muted, fontSize = 13.sp)
        if (!atLatest) {
            // The weighted spacer pushes the link to the row's end. It only exists when not at the
            // latest digest.
            Spacer(Modifier.weight(1f))
            // Keyed on scope and feedState so the click lambda survives recomposition. The refresh
            // runs as a coroutine in scope and does not block the click.
            LinkAction("回到最新 ›", onClick = remember(scope, feedState) {
                { scope.launch { refreshDigest(feedState) } }
            })
        }
    }
    val items = digestItems(itemsState)
    // The summary line is hidden when nothing was collected, even if picked is non-empty.
    if (items.isNotEmpty()) {
        // With 12 items, 3 picked and note "x", this reads "采到 12 条更新，选出 3 条 · x". An empty note
        // drops the " · " suffix.
        Text(
            "采到 ${items.size} 条更新，选出 ${picked.size} 条${
                if (note.isNotEmpty()) " · $note" else ""
            }",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = StudioLayout.gutter, end = StudioLayout.gutter, top = 0.dp, bottom = 12.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}

/** Stock block list plus the hidden holdings footnote. */
@Composable
private fun ColumnScope.StockVerdictRows(
    verdictsState: State<List<StockVerdict>>,
    cardsState: State<Map<String, StockCardInfo>>,
    subsState: State<List<CloudSubscription>>,
    hiddenCount: Int,
    container: AppContainer,
    onOpen: (StockDetailPayload) -> Unit,
    scope: CoroutineScope,
) {
    // The divider goes between rows only, never above the first.
    stockVerdicts(verdictsState).forEachIndexed { i, v ->
        if (i > 0) InsetDivider()
        val tech = cardTechOf(v.name, subscriptions(subsState), stockCards(cardsState))
        // The key includes v, so a row's callback is rebuilt when its verdict changes. Otherwise
        // it would keep opening a stale v.name.
        StockBlock(v, tech,
            onOpen = remember(scope, subsState, onOpen, container, v) {
                { openStock(scope, onOpen, container, subsState, v.name) }
            },
        )
    }
    // Zero or negative counts show no footnote.
    if (hiddenCount > 0) {
        Text(
            "另有 $hiddenCount 只持仓本期无新增消息",
            modifier = Modifier.padding(start = StudioLayout.gutter, end = StudioLayout.gutter, top = 6.dp, bottom = 12.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
}
