package com.veldetec.baton.ui.feed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.ui.components.BleedDivider
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.mutedSection(
    mutedUpdates: List<CloudDigestItem>,
    mutedOpen: Boolean,
    titles: Map<String, String>,
    scope: CoroutineScope,
) {
    BleedDivider()
    FullGhostToggle(
        "${if (mutedOpen) "▾" else "▸"} 已屏蔽 ${mutedUpdates.size} 条（这类以后少推）",
    ) {
        // Inverts the value this section was drawn with rather than rereading the store.
        DigestStore.mutedOpen.value = !mutedOpen
    }
    if (mutedOpen) {
        BleedDivider()
        mutedUpdates.forEach { item ->
            DroppedRow(item.title, item.read_at != null, titles[item.id], null) {
                LinkAction("恢复推荐 ›", onClick = {
                    scope.launch {
                        DigestStore.restoreItem(item.id)
                    }
                })
            }
        }
    }
}

@Composable
private fun ColumnScope.droppedSection(
    droppedUpdates: List<CloudDigestItem>,
    droppedOpen: Boolean,
    context: Context,
    titles: Map<String, String>,
    scope: CoroutineScope,
) {
    BleedDivider()
    FullGhostToggle(
        "${if (droppedOpen) "▾" else "▸"} 其余 ${droppedUpdates.size} 条更新（看着不太相关）",
    ) {
        DigestStore.droppedOpen.value = !droppedOpen
    }
    if (droppedOpen) {
        BleedDivider()
        droppedUpdates.forEach { item ->
            DroppedRow(item.title, item.read_at != null, titles[item.id], {
                DigestStore.openItem(item, context)
            }) {
                LinkAction("别再推这类 ›", onClick = {
                    scope.launch {
                        // Runs before the taste is recorded, in the same coroutine, so the item is
                        // already dismissed even if putDigestTaste then throws.
                        DigestStore.dismissItem(item.id)
                        // Demote by subscription when the item has one. Topic is sent only for
                        // items without a subscription, so the two are never sent together.
                        DigestStore.putDigestTaste(
                            kind = "demote_source",
                            subscriptionId = item.subscription_id,
                            topic = if (item.subscription_id != null) null else item.topic,
                        )
                    }
                })
            }
        }
    }
}

private fun openDigest(scope: CoroutineScope, digest: CloudDigest) {
    scope.launch {
        val now = System.currentTimeMillis()
        // Only a digest whose snapshot has no first_opened_at gets stamped. The time is read when
        // the coroutine runs, not when openDigest is called.
        if (digest.first_opened_at == null) DigestStore.markDigestOpened(digest.id, now)
    }
}

@Composable
private fun ColumnScope.ghostSourcesSection(
    subscriptions: List<CloudSubscription>,
    onOpenSources: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = StudioLayout.gutter, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no subscriptions nothing can ever be published, so the prompt asks for sources
        // instead of asking the user to wait.
        Text(
            if (subscriptions.isNotEmpty()) "还没出刊，到点自动出，出来就在这。"
            else "还没订阅。先加几个源，今天就能出第一班。",
            color = StudioColors.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
        // The first padding is the gap above the box. The padding after clickable sets the tinted,
        // tappable area around the label.
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFE9ECF2))
                .clickable { onOpenSources() }
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Text(
                "去订阅源",
                color = StudioColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}
