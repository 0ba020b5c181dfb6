/*
 * Renders a stock's detail page from a StockDetailPayload: a header with a back button, an
 * identity card with quote and valuation figures, a company card, an optional company profile and
 * a paged, expandable list of digest messages. The payload is read once into local state. After
 * that, only the message list changes: it is kept in a local copy, its sort order is derived from
 * that copy, and a page size controls how many rows appear. Expanding an unread message marks it
 * read in the local copy at once, then reports to the cloud service in the background. Both the
 * system back key and the header back button call onClose.
 */
package com.veldetec.baton.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.StockCardInfo
import com.veldetec.baton.core.fmt.fmtCap
import com.veldetec.baton.core.fmt.fmtNum
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.fmt.nowIso
import com.veldetec.baton.core.fmt.parseIso
import com.veldetec.baton.core.fmt.techExtras
import com.veldetec.baton.core.fmt.trendClass
import com.veldetec.baton.core.fmt.trendLabel
import com.veldetec.baton.core.fmt.whyLabel
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.CardPanel
import com.veldetec.baton.ui.components.HairLine
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.launch

// 标的详情页：页头 + 身份卡 + 公司名片 / 公司资料 + 消息列表（行可点展开，展开即读）。

// 默认显示前 5 条；点「查看更多」展开到 20 条，再点展开全部。
private const val PAGE_FIRST = 5
/**
 * Together with PAGE_FIRST this sets up three paging steps. For example, with 30 messages the page
 * first shows 5 and says 25 are hidden. One click shows 20, with 10 hidden. A second click shows
 * all 30 and removes the row.
 */
private const val PAGE_MORE = 20

/**
 * Holds three pieces of screen state across recompositions: the mutable copy of the messages, the
 * id of the one expanded message and the current page size. Everything else on the page is read
 * straight from payload on each recomposition.
 */
@Composable
fun StockDetailScreen(
    payload: StockDetailPayload,
    onClose: () -> Unit,
) {
    // The cloud client is used only by toggleItem, to report a message as read.
    val cloud = StudioApp.container.cloud
    val scope = rememberCoroutineScope()
    // 系统返回键关闭详情页
    BackHandler { onClose() }

    // 本地副本：展开时乐观标记 read_at
    var items by remember { mutableStateOf(payload.items) }
    // An empty string means no message is expanded. Because this holds a single id, at most one
    // message is open at a time.
    var expandedId by remember { mutableStateOf("") }
    var shown by remember { mutableIntStateOf(PAGE_FIRST) }
    // The list is re-sorted only when items is replaced with a new list, which toggleItem does on
    // each read mark. A message with no published_at gets the key -1, so it sorts after every
    // message whose parsed time is above -1. sortedByDescending is stable, so messages with equal
    // times keep their order from the payload.
    val sorted = remember(items) {
        // 按发布时间倒序（新→旧）
        items.sortedByDescending { it.published_at?.let(::parseIso) ?: -1L }
    }
    // 只展示前 shown 条，其余计入「查看更多」
    val displayed = sorted.take(shown)
    // This is the count shown on the "show more" row. It is 0 once shown reaches or passes the
    // number of messages.
    val hiddenCount = sorted.size - displayed.size

    // info may be null. When tech is null, the trend badge and the whole quote block are left out,
    // and the identity card shows only the name and code.
    val info = payload.info
    val tech = info?.tech

    /**
     * 展开/收起一条消息；展开未读消息时乐观写 read_at，并在后台回报服务端（失败忽略）。
     */
    fun toggleItem(item: CloudDigestItem) {
        // Tapping the open message collapses it. Tapping any other message opens that one and
        // closes the previous one.
        expandedId = if (expandedId == item.id) "" else item.id
        if (expandedId.isNotEmpty()) {
            // Messages that already have a read time are only toggled. They are not marked again
            // and not reported again.
            if (!item.read_at.isNullOrEmpty()) return
            // A new list is assigned so that remember(items) re-sorts and DigestRow redraws the
            // title faded. The copy carries the current time as read_at.
            items = items.map { if (it.id == item.id) it.copy(read_at = nowIso()) else it }
            // The coroutine runs in the composition's scope. It sends the item's existing feedback
            // value, taken from the item captured before the read mark. If the call throws, the
            // local read mark stays in place.
            scope.launch {
                try {
                    cloud.itemFeedback(item.id, item.feedback)
                } catch (e: Exception) {
                    // 失败忽略
                }
            }
        }
    }

    // The header and divider take their natural height. The body Box gets all remaining height
    // through weight(1f), so only the body scrolls.
    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        // 页头：返回键 + 居中标题
        Box(
            Modifier
                .fillMaxWidth()
                .background(StudioColors.card)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 5.dp),
        ) {
            // The back icon calls the same onClose as the system back key.
            IconButton(Lc.chevronLeft, modifier = Modifier.align(Alignment.CenterStart), size = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = { onClose() })
            Text(
                payload.name,
                color = StudioColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))

        // 正文：最大宽 640dp 居中
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // navigationBarsPadding sits inside the scrolling content, so the last row can scroll
            // above the system navigation bar, with 20dp to spare below it.
            Column(
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 14.dp, end = 14.dp, top = 14.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 20.dp),
            ) {
            // 身份卡：名称、代码、趋势徽章与行情数据
            CardPanel {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets a long name shrink with an ellipsis, so the code and
                        // trend badges after it stay visible.
                        Text(payload.name, color = StudioColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        if (payload.code.isNotEmpty()) Badge(payload.code, BadgeTone.Dim)
                        if (tech != null && tech.trend.isNotEmpty()) {
                            // trendClass turns the raw trend into the key that TrendBadge matches
                            // against "up" and "down". Any other key gets the grey style.
                            TrendBadge(trendLabel(tech.trend), trendClass(tech.trend))
                        }
                    }
                    if (tech != null) {
                        // Red means up and green means down. A change of exactly 0 counts as up,
                        // so it is drawn red.
                        val priceColor = if (tech.chg_pct >= 0) StudioColors.redUp else StudioColors.greenDown
                        // 收盘价 + 涨跌幅
                        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                            Text(jsNum(tech.close), color = priceColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            // A "+" is added only for values of 0 or more, because negative values
                            // already carry their own minus sign from the format. For example,
                            // 1.234 shows as "+1.23%" and -0.5 shows as "-0.50%".
                            Text("${if (tech.chg_pct >= 0) "+" else ""}${"%.2f".format(tech.chg_pct)}%", color = priceColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
                        }
                        Spacer(Modifier.height(10.dp))
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF0F0EC)))
                        Spacer(Modifier.height(10.dp))
                        // 市值 / 估值网格
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // This three-column row sets the grid that the next row lines up with.
                            StatCell("总市值", fmtCap(tech.market_cap), Modifier.weight(1f))
                            StatCell("流通市值", fmtCap(tech.float_cap), Modifier.weight(1f))
                            StatCell("市盈率", fmtNum(tech.pe), Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            StatCell("市净率", fmtNum(tech.pb), Modifier.weight(1f))
                            // For example, with lo_52 = 12.0 and hi_52 = 15.5, jsNum turns the
                            // pair into "12~15.5".
                            StatCell("近一年股价", "${jsNum(tech.lo_52)}~${jsNum(tech.hi_52)}", Modifier.weight(1f))
                            // This empty third slot keeps the two cells in this row the same width
                            // as the three cells above.
                            Spacer(Modifier.weight(1f))
                        }
                        // The extras are joined with " · ". The line is left out when the list is
                        // empty.
                        val extras = techExtras(tech)
                        if (extras.isNotEmpty()) Text(extras.joinToString(" · "), color = StudioColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // 公司名片；无资料时显示提示
            SectionTitle("公司名片")
            CardPanel {
                // A null card shows the hint. A non-null card whose three fields are all empty
                // gives an empty panel.
                val card = info?.card
                if (card != null) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp)) {
                        if (card.what.isNotEmpty()) CardLine("主营业务：", card.what)
                        if (card.how.isNotEmpty()) CardLine("靠啥挣钱：", card.how)
                        if (card.role.isNotEmpty()) CardLine("所属行业：", card.role)
                    }
                } else {
                    HintText("还没采到这家公司的资料。", Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp))
                }
            }
            Spacer(Modifier.height(16.dp))

            // 公司资料（有内容才显示）
            if (info != null && showCompanyProfile(info)) {
                // The heading appears only when showCompanyProfile finds at least one line that
                // will actually be shown below.
                SectionTitle("公司资料")
                CardPanel {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp)) {
                        if (!info.company_name.isNullOrEmpty()) CardLine("公司全称：", info.company_name ?: "")
                        if (!info.establish_date.isNullOrEmpty()) {
                            // The location is added only when there is a province, and the city is
                            // appended straight after it. For example, province "P" and city "C"
                            // give " · PC". A null city adds nothing.
                            val loc = if (!info.province.isNullOrEmpty()) " · ${info.province ?: ""}${info.city ?: ""}" else ""
                            CardLine("成立：", "${info.establish_date ?: ""}$loc")
                        }
                        if (!info.office_addr.isNullOrEmpty()) CardLine("办公地址：", info.office_addr ?: "")
                        if (!info.actual_controller.isNullOrEmpty()) CardLine("实际控制人：", info.actual_controller ?: "")
                        // The source != "profile" check here is the same one showCompanyProfile
                        // uses to decide whether the section appears. The two checks must change
                        // together, or the section could render with no lines.
                        if (!info.main_business.isNullOrEmpty() && info.card?.source != "profile") CardLine("官方主营：", info.main_business ?: "")
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // 消息列表（有消息才显示）
            if (items.isNotEmpty()) {
                // The count in the title covers every message, not only the rows on the current
                // page.
                SectionTitle("消息列表（${items.size}）")
                CardPanel {
                    displayed.forEachIndexed { i, item ->
                        if (i > 0) HairLine()
                        // The source name is looked up by subscription_id. Messages whose
                        // subscription is not in payload.sources fall back to a generic label.
                        val sourceName = payload.sources[item.subscription_id] ?: "其他来源"
                        DigestRow(item, sourceName, onClick = { toggleItem(item) })
                        // 展开：摘要 + 推荐理由
                        if (expandedId == item.id) {
                            HairLine()
                            Column(Modifier.fillMaxWidth().background(Color(0xFFFAFAF6)).padding(12.dp)) {
                                if (item.summary.isNotEmpty()) Text(item.summary, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 24.sp)
                                // The reason gets top spacing only when a summary sits above it.
                                if (item.why.isNotEmpty()) Text("${whyLabel(item.why)}：${item.why}", color = StudioColors.muted, fontSize = 13.sp, lineHeight = 22.sp, modifier = Modifier.padding(top = if (item.summary.isEmpty()) 0.dp else 4.dp))
                            }
                        }
                    }
                    if (hiddenCount > 0) {
                        if (displayed.isNotEmpty()) HairLine()
                        val mSrc = remember { MutableInteractionSource() }
                        Box(Modifier.fillMaxWidth()
                            .clickable(interactionSource = mSrc, indication = null) { shown = if (shown >= PAGE_MORE) sorted.size else PAGE_MORE }
                            .padding(horizontal = 12.dp, vertical = 11.dp), contentAlignment = Alignment.Center) {
                            Text("查看更多（还有 $hiddenCount 条）", color = StudioColors.muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            }
        }
    }
}

/** 分节标题。 */
@Composable
private fun SectionTitle(title: String) {
    // The start padding of 2dp lines the title up just inside the card edges.
    Text(
        title,
        color = StudioColors.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
    )
}

/** 涨/跌/平趋势徽章（胶囊底）。 */
@Composable
private fun TrendBadge(label: String, trend: String) {
    // Any trend other than "up" or "down" uses the grey pair, so a flat trend is not colored as a
    // gain or loss.
    val (bg, fg) = when (trend) {
        "up" -> StudioColors.badSoft to StudioColors.redUp
        "down" -> StudioColors.goodSoft to StudioColors.greenDown
        else -> StudioColors.panelSoft to StudioColors.muted // 持平：灰色而非红绿
    }
    // The 99dp radius is larger than half the badge height, which rounds the ends into a pill
    // shape.
    Box(Modifier.clip(RoundedCornerShape(99.dp)).background(bg).padding(horizontal = 8.dp, vertical = 1.dp)) {
        Text(label, color = fg, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 1)
    }
}

/** 行情数据单元：上 label、下 value。 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller passes a weighted modifier, so the cells in a row split the width evenly.
    Column(modifier) {
        Text(label, color = StudioColors.muted, fontSize = 11.sp)
        Text(value, color = StudioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
    }
}

/** 字段行：粗体标签 + 内容。 */
@Composable
private fun CardLine(label: String, value: String) {
    // Only the label is bold. The value follows in the same Text with normal weight.
    Text(buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(label) }
        append(value)
    }, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 25.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** 单条消息行：标题（最多两行，已读变淡）+ 来源 · 时间；反馈为「有价值」时带标记。 */
@Composable
private fun DigestRow(item: CloudDigestItem, label: String, onClick: () -> Unit) {
    // The row is clickable with no ripple (indication = null), which matches the "show more" row.
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A message counts as read when read_at is non-empty. This is the same test toggleItem
            // uses before marking a message read.
            val read = !item.read_at.isNullOrEmpty()
            Text(item.title, color = if (read) StudioColors.faint else StudioColors.ink, fontSize = 14.sp,
                fontWeight = if (read) FontWeight.Medium else FontWeight.SemiBold, lineHeight = 21.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            val time = itemTime(item.published_at)
            // When itemTime returns an empty string, only the source label is shown, without a
            // dangling separator.
            Text(if (time.isEmpty()) label else "$label · $time", color = StudioColors.muted, fontSize = 12.sp)
        }
        // The tag appears only for the exact feedback value "valuable". Any other value shows
        // nothing.
        if (item.feedback == "valuable") {
            Text(
                "有价值",
                color = StudioColors.good,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(StudioColors.good.copy(alpha = 0.09f))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}

// 是否渲染「公司资料」节
private fun showCompanyProfile(info: StockCardInfo): Boolean =
    !(info.company_name.isNullOrEmpty() && info.establish_date.isNullOrEmpty() &&
        info.actual_controller.isNullOrEmpty() && info.office_addr.isNullOrEmpty()) ||
        (!info.main_business.isNullOrEmpty() && info.card?.source != "profile")

/** JS 式数字显示：整数不带小数点。 */
private fun jsNum(v: Double): String = if (v == kotlin.math.floor(v) && kotlin.math.abs(v) <= Double.MAX_VALUE) v.toLong().toString() else v.toString()
