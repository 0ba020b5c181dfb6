/*
 * Renders parsed Markdown blocks as Compose UI. MarkdownText optionally wraps the output in a
 * long-press copy menu, MdBlocks lays the blocks out in one Column, and MdLine turns a list of
 * inline spans into one styled AnnotatedString with any images placed beneath it. Links carry a
 * "URL" string annotation, and the tap handler gets that text together with the last text layout.
 * CODE_BG is shared by code blocks, inline code and table header rows, so all three look alike.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.veldetec.baton.core.md.InlineSpan
import com.veldetec.baton.core.md.MdBlock
import com.veldetec.baton.ui.components.MsgCopyMenu
import com.veldetec.baton.ui.theme.StudioColors

/**
 * Light grey background used for fenced code, inline code spans and the first row of every table.
 */
internal val CODE_BG = Color(0xFFF3F4F6)

/** 渲染 MiniMd 的块；给了 raw 就包一层长按复制菜单（onEdit 拿到 raw）。链接可点。 */
@Composable
fun MarkdownText(
    blocks: List<MdBlock>,
    modifier: Modifier = Modifier,
    fontSize: Float = 15.5f,
    raw: String? = null,
    onEdit: ((String) -> Unit)? = null,
) {
    // With no raw text there is nothing to copy, so the caller's modifier goes straight onto the
    // blocks and no menu is built.
    if (raw == null) { MdBlocks(blocks, modifier, fontSize); return }
    // With raw text, the caller's modifier goes to the menu and the blocks fill its width. If
    // onEdit is given, it becomes a no-argument callback that hands the same raw text back;
    // otherwise it stays null.
    MsgCopyMenu(raw, modifier, onEdit = onEdit?.let { f -> { f(raw) } }) { MdBlocks(blocks, Modifier.fillMaxWidth(), fontSize) }
}

/**
 * Renders blocks top to bottom in one Column. Only ordered list items read the running counter;
 * every other block type has a fixed layout.
 */
@Composable
private fun MdBlocks(blocks: List<MdBlock>, modifier: Modifier, fontSize: Float) {
    Column(modifier) {
        var n = 0 // 有序列表的序号，遇到别的块就重数
        for (b in blocks) {
            // The counter advances only on ordered list items and drops to 0 on any other block,
            // unordered items included. So ordered, ordered, paragraph, ordered is numbered 1, 2,
            // 1. Nesting level does not reset it.
            n = if (b is MdBlock.ListItem && b.ordered) n + 1 else 0
            // Heading size grows 2 sp for each level above 4. At the default 15.5, level 1 gives
            // 21.5 and level 2 gives 19.5; level 4 and deeper stay at 15.5 because the difference
            // is clamped at zero. List items indent 16 dp per level.
            when (b) {
                is MdBlock.Heading -> MdLine(b.spans, fontSize + 2 * (4 - b.level).coerceAtLeast(0), Modifier.padding(top = 6.dp, bottom = 2.dp), FontWeight.Bold)
                is MdBlock.Paragraph -> b.lines.forEach { MdLine(it, fontSize) }
                is MdBlock.ListItem -> Row(Modifier.padding(start = (b.level * 16).dp)) {
                    // The marker sits in a fixed 22 dp column so item text lines up. Its line
                    // height uses the same 1.6 factor as MdLine.
                    Text(if (b.ordered) "$n." else "•", color = StudioColors.muted, fontSize = fontSize.sp,
                        lineHeight = (fontSize * 1.6f).sp, modifier = Modifier.width(22.dp))
                    MdLine(b.spans, fontSize, Modifier.weight(1f))
                }
                is MdBlock.CodeBlock -> Text(b.text, color = StudioColors.ink, fontSize = (fontSize - 2).sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(CODE_BG)
                        .horizontalScroll(rememberScrollState()).padding(10.dp))
                is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min).padding(vertical = 2.dp)) {
                    // The parent Row is measured at IntrinsicSize.Min height, which lets this
                    // bar's fillMaxHeight stretch to exactly the height of the quoted text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(StudioColors.line))
                    Column(Modifier.padding(start = 10.dp)) { b.lines.forEach { MdLine(it, fontSize, color = StudioColors.muted) } }
                }
                is MdBlock.Table -> Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    (listOf(b.headers) + b.rows).forEachIndexed { r, cells ->
                        Row(Modifier.fillMaxWidth().background(if (r == 0) CODE_BG else Color.Transparent)) {
                            // Headers are prepended as row 0, so r == 0 selects the shaded,
                            // semibold style. Every cell has equal weight, so columns split the
                            // width evenly, and a row with fewer cells gets wider ones. Alignment
                            // code 1 centres, 2 aligns to the end, and any other value or a
                            // missing entry aligns to the start.
                            cells.forEachIndexed { i, cell ->
                                Text(cell, Modifier.weight(1f).padding(6.dp), color = StudioColors.ink, fontSize = (fontSize - 1).sp,
                                    fontWeight = if (r == 0) FontWeight.SemiBold else null,
                                    textAlign = when (b.aligns.getOrNull(i)) { 1 -> TextAlign.Center; 2 -> TextAlign.End; else -> TextAlign.Start })
                            }
                        }
                        // A 1 dp divider follows every row, the header included.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
                    }
                }
                // In the next branch, blank-line runs add 6 dp per line, capped at 3 lines, so a
                // run of 5 gives 18 dp.
                MdBlock.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(StudioColors.line))
                is MdBlock.BlankLines -> Spacer(Modifier.height((b.count.coerceAtMost(3) * 6).dp))
            }
        }
    }
}

/** 一行行内样式；链接挂 "URL" 注解，点到就打开；图片排在这行文字下面。 */
@Composable
private fun MdLine(spans: List<InlineSpan>, fontSize: Float, modifier: Modifier = Modifier,
                   weight: FontWeight? = null, color: Color = StudioColors.ink) {
    // Rebuilt only when the spans list changes, not on every recomposition. Image spans add
    // nothing to the text; they are rendered separately below.
    val text = remember(spans) {
        buildAnnotatedString {
            for (s in spans) when (s) {
                is InlineSpan.Plain -> append(s.text)
                is InlineSpan.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s.text) }
                is InlineSpan.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(s.text) }
                is InlineSpan.Del -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(s.text) }
                is InlineSpan.Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = CODE_BG)) { append(s.text) }
                is InlineSpan.Link -> {
                    // The annotation covers exactly the link text appended before pop(), so a
                    // lookup by tag "URL" at an offset inside the link returns s.url.
                    pushStringAnnotation("URL", s.url)
                    withStyle(SpanStyle(color = StudioColors.accent)) { append(s.text) }
                    pop()
                }
                is InlineSpan.Image -> {}
            }
        }
    }
    // Holds the latest TextLayoutResult from onTextLayout, or null before the first layout. It is
    // passed to openUrlOnTap together with the text.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val uriHandler = LocalUriHandler.current
    Column(modifier) {
        // A line made only of images yields empty text, so no Text is emitted for it. pointerInput
        // is keyed on text, so the gesture loop restarts with the new string whenever the content
        // changes.
        if (text.isNotEmpty()) Text(text, color = color, fontSize = fontSize.sp, lineHeight = (fontSize * 1.6f).sp, fontWeight = weight,
            onTextLayout = { layout.value = it },
            modifier = Modifier.pointerInput(text) { awaitEachGesture { openUrlOnTap(layout, text, uriHandler) } })
        // Images follow the text in span order, each full width with FillWidth scaling and a
        // placeholder shown while it loads.
        spans.filterIsInstance<InlineSpan.Image>().forEach { img ->
            SubcomposeAsyncImage(img.url, img.alt, Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)),
                loading = ComposableSingletonsMarkdownTextKt.loadingCodeBox, contentScale = ContentScale.FillWidth)
        }
    }
}
