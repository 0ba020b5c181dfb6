/*
 * Renders a stock search box whose text is only what the user types, with a dropdown of cloud
 * suggestions attached beneath it. A keyed effect waits 250 ms after each change of the query or
 * of the picked code, then asks the cloud service for matches, and a sequence counter lets only
 * the latest request publish its results. Choosing a row hands the suggestion to the parent
 * through onPick, and once the parent passes it back as picked, the same effect clears the list.
 * Below the field, a list, a searching hint or a no-match hint appears, in that order of priority.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.StockSuggestion
import com.veldetec.baton.ui.components.FieldLabel
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.ShapeBtn
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.delay

/**
 * 股票输入框：只收用户<strong>打出</strong>的字 ——
 * **绝不把服务端匹配结果写回输入框**。
 * 输入走 250ms 防抖 → 云端搜索；候选为帽檐下拉；点选交给父级 onPick。
 */
@Composable
fun StockSearchField(
    query: String,
    picked: StockSuggestion?,
    onTextChange: (String) -> Unit,
    onPick: (StockSuggestion) -> Unit,
) {
    // Only the cloud search client of the app container is used here.
    val container = StudioApp.container
    // Each accepted response replaces the whole list, and it is emptied when a stock is picked,
    // when the query is blank or when a request fails.
    var suggestions by remember { mutableStateOf<List<StockSuggestion>>(emptyList()) }
    // Set true before the wait so the searching hint can show during the debounce; only the
    // request that is still current clears it.
    var searching by remember { mutableStateOf(false) }
    var seq by remember { mutableIntStateOf(0) } // 防抖请求串号：只认最后一发的结果，防慢响应覆盖新结果

    // 防抖查询：query 变化 → 250ms 后查云端。**已选中（picked 非空）就不再查**，直接清空候选；
    // 依赖键含 picked，选中→清空走同一条路子自清候选。
    LaunchedEffect(query, picked?.code) {
        // The key includes the picked code, so picking restarts the effect and lands here, which
        // empties the list; while picked stays non-null, typing starts no search.
        if (picked != null) { suggestions = emptyList(); searching = false; return@LaunchedEffect }
        val q = query.trim()
        // Whitespace-only input counts as empty, so "  " clears the list without sending a
        // request.
        if (q.isEmpty()) { suggestions = emptyList(); searching = false; return@LaunchedEffect }
        searching = true
        // This is the debounce: a new query or picked code cancels this coroutine while it waits
        // here, so the network call is reached only after a 250 ms pause.
        delay(250)
        // The number is taken after the wait, so only runs that survived the debounce increase it;
        // for example, if run 4 answers after run 5 has started, its result is dropped.
        val my = ++seq
        try {
            val list = container.cloud.searchStocks(q)
            if (my == seq) suggestions = list  // 没被更新的一发顶替才落地
        } catch (_: Exception) {
            if (my == seq) suggestions = emptyList() // 失败静默
        } finally {
            if (my == seq) searching = false
        }
    }

    // While suggestions show, the field keeps only its top corners, so its flat bottom edge meets
    // the dropdown; otherwise it uses the shared button shape.
    val fieldShape = if (suggestions.isNotEmpty()) RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = 0.dp, bottomEnd = 0.dp) else ShapeBtn
    val fieldInteraction = remember { MutableInteractionSource() }

    Column(Modifier.fillMaxWidth()) {
        FieldLabel("搜索股票（代码 / 名称 / 拼音简写）")
        // 输入框：输入即过滤（250ms 防抖）；候选出现时圆角改上缘（与帽檐下拉拼成一个整体）。
        // value 只是用户打出的 query
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(fieldShape)
                .background(Color.White)
                .border(1.dp, StudioColors.line, fieldShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The text belongs to the parent: edits leave through onTextChange and come back as
            // query, and nothing here writes a suggestion into it. The Search key has only the
            // default keyboard actions, so searching is driven by the debounced effect alone.
            BasicTextField(
                value = query,
                onValueChange = onTextChange,
                singleLine = true,
                textStyle = TextStyle(color = StudioColors.ink, fontSize = 15.sp, lineHeight = 22.5.sp),
                cursorBrush = SolidColor(StudioColors.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions.Default,
                interactionSource = fieldInteraction,
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    Box {
                        // The placeholder shows only while the query is empty and is drawn before
                        // the inner field, so the cursor appears over it.
                        if (query.isEmpty()) {
                            Text(
                                "如：600519 / 茅台 / gzmt",
                                color = StudioColors.faint,
                                fontSize = 15.sp,
                            )
                        }
                        inner()
                    }
                },
            )
        }

        // 下拉候选列表（帽檐下拉）：紧贴输入框下方，圆角只在底部；每行 名称 + 代码
        if (suggestions.isNotEmpty()) {
            // The bottom-only rounding and the same border line finish the shape the flattened
            // field starts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(StudioColors.card)
                    .border(1.dp, StudioColors.line, RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)),
            ) {
                suggestions.forEachIndexed { index, s ->
                    val rowInteraction = remember { MutableInteractionSource() }
                    // A row click shows no ripple; onPick only reports the choice, and the list
                    // disappears once the parent passes the pick back as picked.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable(interactionSource = rowInteraction, indication = null) { onPick(s) }
                            .padding(horizontal = 12.dp),
                    ) {
                        Text(
                            s.name,
                            color = StudioColors.ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // 代码小标签
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFFEEF0F3))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        ) {
                            // The code sits in a small grey tag to the right of the name, which
                            // takes the remaining width and is cut with an ellipsis.
                            Text(s.code, color = StudioColors.muted, fontSize = 12.sp)
                        }
                    }
                    // 行间 1px 分隔（最后一行不要）
                    if (index < suggestions.lastIndex) {
                        // Dividers go only between rows: with three suggestions, indexes 0 and 1
                        // get one and index 2 does not.
                        Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(Color(0xFFEDEFF2)))
                    }
                }
            }
        } else if (searching) {
            // This appears only when no list is showing, so older results stay visible while a new
            // search runs.
            HintText("搜着呢…", Modifier.padding(top = 4.dp))
        } else if (query.trim().isNotEmpty() && picked == null) {
            // Reached when nothing is searching or listed, the text is not blank and nothing is
            // picked; this includes a failed request, because failures also empty the list.
            HintText("没找到——试试 6 位代码，或名称/拼音的一部分", Modifier.padding(top = 4.dp))
        }
    }
}
