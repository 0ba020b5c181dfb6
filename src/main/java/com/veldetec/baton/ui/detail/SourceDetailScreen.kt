/*
 * Renders a full-screen detail view for one subscription: a metadata card (avatar or initial,
 * name, type badge, status, description, last error, hint and subscribe time) and then the
 * subscription's feed items, newest first. Three remembered values drive the screen: a flag for a
 * failed avatar load, the key of the one expanded row, and how many items are shown. Each click
 * handler changes one of these values, and the change causes recomposition. An expanded row can
 * send a summary request upward through onAskXiaogong, but only when staffd is configured, and it
 * can open the item link with an ACTION_VIEW intent. The sorting, itemKey and rowTime all read the
 * same published/collected fields.
 */
package com.veldetec.baton.ui.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.fmt.parseIso
import com.veldetec.baton.core.fmt.StatusTone
import com.veldetec.baton.core.fmt.subHint
import com.veldetec.baton.core.fmt.subStatus
import com.veldetec.baton.core.fmt.subTypeLabel
import com.veldetec.baton.core.staffd.FeedItem
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.CardPanel
import com.veldetec.baton.ui.components.HairLine
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.StatusDot
import com.veldetec.baton.ui.components.avatarColor
import com.veldetec.baton.ui.theme.StudioColors

/** 首屏展示条数;「查看更多」第一次展开到 PAGE_MORE 条,再点则展示全部 */
private const val PAGE_FIRST = 5
/**
 * Paging works in steps. With 30 items, 5 are shown first. The first click on "more" raises this
 * to 20 and the second click raises it to all 30. With 12 items, the first click already shows all
 * 12, because take() stops at the list size.
 */
private const val PAGE_MORE = 20

/**
 * 订阅源详情屏:订阅信息 + 消息列表。
 */
@Composable
fun SourceDetailScreen(
    payload: SourceDetailPayload, // 订阅 + 消息
    onClose: () -> Unit,
    onAskXiaogong: (String) -> Unit,
) {
    // The context is read here, during composition, so the "查看原文" click handler can later call
    // startActivity on it.
    val ctx = LocalContext.current
    val sub = payload.sub
    val status = subStatus(sub)
    val hasStaffd = Conf.staffdConfigured() // staffd 已配置时才有「小元总结」
    // This flag changes only wording: the open-link button label and the prompt sentence built in
    // askSummary.
    val isDouyin = sub.type == "douyin_watch" // 抖音关注 · 文案按视频走

    // The system back gesture goes to the same onClose as the top-bar chevron, so both exits
    // behave the same.
    BackHandler { onClose() }
    // Once an image load fails, this stays true for as long as the composition lives. The image is
    // then not requested again, and the initial tile is shown.
    var avatarBroken by remember { mutableStateOf(false) } // 头像加载失败 → 退回首字母
    // A name that is empty or blank after trimming has no first character, so the fixed fallback
    // glyph is used. A leading surrogate pair is taken whole.
    val initial = sub.name.trim().let { it.take(if (it.firstOrNull()?.isHighSurrogate() == true) 2 else 1) }.ifEmpty { "号" }
    // An empty string means no row is open. itemKey always contains "|", so no real row can match
    // an empty key by accident.
    var openKey by remember { mutableStateOf("") } // 被点开那条的 key · 展开它的操作区;一次只开一条
    var limit by remember { mutableIntStateOf(PAGE_FIRST) } // 当前展示条数

    // 消息倒序(最新在上)。优先 published_at,为空则用 collected_at;解析不出的排在最后。
    val sortedItems = remember(payload.items) {
        // Kotlin's sortedWith is stable, so items with equal timestamps keep their incoming order.
        payload.items.sortedWith { a, b ->
            val ta = parseIso(a.published_at?.takeIf { it.isNotEmpty() } ?: a.collected_at) ?: -1L
            val tbb = parseIso(b.published_at?.takeIf { it.isNotEmpty() } ?: b.collected_at) ?: -1L
            // The operands are swapped (b against a), which gives the descending order.
            tbb.compareTo(ta) // 新的在上
        }
    }
    val shown = sortedItems.take(limit)
    // With 12 items and limit 5, shown has 5 entries and hidden is 7. This count feeds the "more"
    // row label and decides whether that row appears.
    val hidden = sortedItems.size - shown.size

    // The root column stacks the top bar, a 1dp divider and the weighted content area, which takes
    // the rest of the height.
    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        // 顶栏:返回 + 居中单行标题
        Box(
            Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            // The chevron is aligned to the start edge while the title is centred in the same Box.
            // A very long title can therefore run under the button until it is ellipsized.
            IconButton(Lc.chevronLeft, Modifier.align(Alignment.CenterStart), iconSize = 22.dp, onClick = { onClose() }, tint = StudioColors.ink, contentDescription = "返回")
            Text(
                sub.name, Modifier.align(Alignment.Center), color = StudioColors.ink,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))

        // 内容区:限宽 640dp 居中,可滚动
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // fillMaxWidth is capped at 640dp by widthIn, and the outer TopCenter alignment centres
        // the column on wide screens. navigationBarsPadding is placed after verticalScroll, so the
        // inset is part of the scrolled content, with another 20dp added below it.
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 14.dp, end = 14.dp).navigationBarsPadding().padding(bottom = 20.dp),
        ) {
            // 第一块:订阅元信息
            CardPanel {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // 头像:有图 → 圆角方图;否则 → 底色 + 首字母
                        val url = sub.avatar_url
                        // The image is shown only when a URL exists and no load has failed yet.
                        // Otherwise the coloured tile with the initial is shown.
                        if (!url.isNullOrEmpty() && !avatarBroken) {
                            // The grey background shows through while the image is loading.
                            Box(Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFEEF0F3))) {
                                AsyncImage(
                                    model = url,
                                    contentDescription = null, // 装饰图
                                    modifier = Modifier.fillMaxSize(),
                                    onError = { avatarBroken = true }, // 加载失败 → 退回首字母
                                    contentScale = ContentScale.Crop, // 填满
                                )
                            }
                        } else {
                            // The tile colour comes from avatarColor applied to the subscription
                            // name.
                            Box(
                                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(avatarColor(sub.name)),
                                contentAlignment = Alignment.Center,
                            ) { Text(initial, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
                        }
                        // weight(1f) gives the text column all the width left after the 52dp
                        // avatar and the 12dp gap.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // The name takes weight(1f), so the badge and the star keep their size
                            // and only the name gets ellipsized.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // 长名单行省略
                                Text(
                                    sub.name, Modifier.weight(1f), color = StudioColors.ink, fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                Badge(subTypeLabel(sub.type), BadgeTone.Dim)
                                if (sub.starred) Text("★", color = Color(0xFFD97706), fontSize = 15.sp)
                            }
                            // 状态行:色点 + 状态文字(warn 时橙色加粗)
                            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Both the dot and the text colour come from the same subStatus
                                // result. Only the warn tone switches the text to the warn colour
                                // and a heavier weight.
                                StatusDot(status.tone)
                                Text(
                                    status.text, color = if (status.tone == StatusTone.warn) StudioColors.warn else StudioColors.muted,
                                    fontSize = 13.sp, fontWeight = if (status.tone == StatusTone.warn) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                    // 账号简介 · 无则不渲染
                    sub.description?.takeIf { it.isNotEmpty() }?.let { d ->
                        Text(d, Modifier.padding(top = 10.dp), color = StudioColors.muted, fontSize = 13.sp, lineHeight = 21.sp)
                    }
                    // 最近错误原文 · 有则渲染
                    sub.last_error?.takeIf { it.isNotEmpty() }?.let { e ->
                        Text(e, Modifier.padding(top = 10.dp), color = StudioColors.warn, fontSize = 13.sp, lineHeight = 22.sp)
                    }
                    // 订阅说明(由 subHint 生成);有则渲染,否则跳过
                    subHint(sub).takeIf { it.isNotEmpty() }?.let { hint ->
                        Text(hint, Modifier.padding(top = 8.dp), color = StudioColors.muted, fontSize = 13.sp, lineHeight = 22.sp)
                    }
                    // itemTime is given the raw created_at value.
                    Text("订阅于 ${itemTime(sub.created_at)}", Modifier.padding(top = 10.dp), color = Color(0xFFA8AFBA), fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(16.dp))

            // 第二块:全部消息(按时间倒序)
            SectionTitle("消息列表（${payload.items.size}）")
            // The section count uses all items, not only the shown ones. An empty list gets a
            // placeholder card instead of rows.
            if (payload.items.isEmpty()) {
                CardPanel {
                    Text("暂无消息记录，稍候轮询拿到才有。", Modifier.padding(14.dp), color = StudioColors.muted, fontSize = 13.sp)
                }
            } else {
                CardPanel {
                    // HairLine is drawn only before rows after the first, so dividers appear only
                    // between rows.
                    shown.forEachIndexed { idx, m ->
                        if (idx > 0) { HairLine() }
                        // Two items with the same title and collected_at get the same key, so they
                        // open and close together.
                        val key = itemKey(m)
                        // 每行:标题 + 时间;点击展开/收起操作区
                        val interaction = remember { MutableInteractionSource() }
                        // Tapping the open row sets openKey to "" and closes it. Tapping another
                        // row replaces the key, so at most one row is expanded. indication = null
                        // turns off the ripple.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(interactionSource = interaction, indication = null) {
                                    openKey = if (openKey == key) "" else key
                                }
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                // Titles are limited to two lines, so rows stay roughly the same
                                // height.
                                Text(
                                    m.title, color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    lineHeight = 21.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                                Text(rowTime(m), color = StudioColors.muted, fontSize = 12.sp)
                            }
                        }
                        // The action area is drawn under the row only while this row's key is the
                        // stored openKey.
                        if (openKey == key) {
                            HairLine()
                            Column(
                                Modifier.fillMaxWidth().background(Color(0xFFFAFAF6)).padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // 操作按钮行:staffd 已配置时有「小元总结」;有链接时可打开原文
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // The label is a fixed sparkles button. The click builds the
                                    // prompt from this item and hands it to onAskXiaogong.
                                    if (hasStaffd) OpButton("小元总结", Lc.sparkles) { askSummary(sub, onAskXiaogong, isDouyin, m) }
                                    if (m.url.isNotEmpty()) {
                                        OpButton(if (isDouyin) "打开原视频" else "查看原文") {
                                            try {
                                                // The raw item URL is passed to ACTION_VIEW. If no
                                                // installed app can handle it, the
                                                // ActivityNotFoundException is swallowed and nothing
                                                // happens.
                                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(m.url)))
                                            } catch (_: ActivityNotFoundException) {
                                                // 没有能打开该链接的应用 · 忽略
                                            }
                                        }
                                    }
                                }
                                // 两个操作都没有时说明原因
                                if (!hasStaffd && m.url.isEmpty()) {
                                    // This hint appears only when neither button exists, so the
                                    // expanded area is never left empty.
                                    HintText("这条没带链接，小元总结也使不上。")
                                }
                            }
                        }
                    }
                    // The "more" row exists only while some items are hidden. Once limit reaches
                    // the full size, hidden is 0 and the row goes away.
                    if (hidden > 0) {
                        if (shown.isNotEmpty()) { HairLine() }
                        val interaction = remember { MutableInteractionSource() }
                        Box(
                            Modifier.fillMaxWidth()
                                .clickable(interactionSource = interaction, indication = null) {
                                    // From the first page the limit jumps to PAGE_MORE. After that
                                    // it jumps to the full size. The limit is never lowered, so
                                    // expanding cannot be undone on this screen.
                                    limit = if (limit >= PAGE_MORE) sortedItems.size else PAGE_MORE
                                }
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("查看更多（还有 ${hidden} 条）", color = StudioColors.muted, fontSize = 13.sp) }
                    }
                }
            }
        }
        }
    }
}

/**
 * The key is the title and collected_at joined by "|". published_at is not part of it.
 */
private fun itemKey(m: FeedItem): String = "${m.title}|${m.collected_at}"
/**
 * Uses the same fallback as the sort: published_at when it is non-empty, otherwise collected_at.
 */
private fun rowTime(m: FeedItem): String = itemTime(m.published_at?.takeIf { it.isNotEmpty() } ?: m.collected_at)

// 小元总结:把这一条(标题 + 来源 + 可选链接)拼成一句总结请求交给 onAsk
private fun askSummary(sub: CloudSubscription, onAsk: (String) -> Unit, isDouyin: Boolean, m: FeedItem) {
    // With title T, source N and URL u, this gives 《T》（来自N）：u. Without a URL, the part from the
    // colon onward is dropped.
    val ref = "《${m.title}》（来自${sub.name}）" + (if (m.url.isNotEmpty()) "：${m.url}" else "") // 指代这一条(title + 来源 + 可选 url)
    // The prefix depends on isDouyin: a video wording or an article wording, followed directly by
    // the reference.
    onAsk((if (isDouyin) "帮我总结这个视频" else "帮我总结这篇文章") + ref)
}

@Composable
private fun SectionTitle(t: String) {
    // This is the muted heading placed above a card section. Here it carries the total message
    // count.
    Text(t, Modifier.padding(start = 2.dp, bottom = 8.dp), color = StudioColors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// 操作区按钮,在 Row 里等分宽度
@Composable
private fun RowScope.OpButton(label: String, icon: ImageVector? = null, onClick: () -> Unit) {
    val click = remember { MutableInteractionSource() }
    // weight(1f) comes from RowScope. Two buttons split the row evenly, and a single button takes
    // the full width. The 36dp minimum height keeps the tap target usable.
    Row(
        Modifier.weight(1f).heightIn(min = 36.dp).clip(RoundedCornerShape(10.dp))
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, RoundedCornerShape(10.dp))
            .clickable(interactionSource = click, indication = null) { onClick() }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional and purely decorative, so it gets no content description.
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = StudioColors.ink)
        // The 6dp start padding separates the label from the icon and is dropped when there is no
        // icon, which keeps text-only labels centred.
        Text(label, Modifier.padding(start = if (icon != null) 6.dp else 0.dp), color = StudioColors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
