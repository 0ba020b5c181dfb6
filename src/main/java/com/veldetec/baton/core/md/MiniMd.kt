/*
 * Converts a small Markdown-like source string into a list of MdBlock values whose text is broken
 * into InlineSpan lists. renderMarkdown first strips HTML comments outside fences. It then walks
 * the lines with pending paragraph, list, quote and code buffers, flushing a buffer when a line of
 * another kind arrives. parseInline splits text into styled atoms; code spans, images, links and
 * bare URLs are swapped for indexed placeholders pointing into a stash, so the later emphasis
 * passes cannot alter them. Paragraph and quote lines are joined with JOIN before inline parsing
 * and split back by splitAtJoins, so inline markup can cross line breaks.
 */
package com.veldetec.baton.core.md

import kotlin.math.max
import kotlin.math.min

// Markdownの小さなサブセットをブロック列へ変換する。
// 対応: 見出し / 箇条書き・番号付き(depthは最大2) / fenced コード / 引用 / 水平線 / パイプ表 / 空行。
// インラインは コードスパン → 画像 → リンク → 自動リンク → 太字 → 斜体
// → 取消線 の順に処理する。

private val RE_HEADING   = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Three or more of one character with optional spaces, e.g. "- - -" or "***"; because rules are
 * checked before lists, "- - -" becomes a Rule rather than a list item.
 */
private val RE_RULE      = Regex("^(?:(?:-\\s*){3,}|(?:\\*\\s*){3,}|(?:_\\s*){3,})$")
private val RE_QUOTE     = Regex("^>\\s?(.*)$")
/**
 * Group 1 is the indent, group 2 the marker ("-", "*", "+", "3." or "3)"), group 3 the item text.
 */
private val RE_LIST      = Regex("^(\\s*)([-*+]|\\d+[.)])\\s+(.*)$")
private val RE_CODE      = Regex("`([^`]+)`")
/**
 * Group 2 takes the URL up to the first whitespace; anything after it inside the parentheses is
 * matched but discarded.
 */
private val RE_IMAGE     = Regex("!\\[([^\\]]*)]\\(([^)\\s]+)[^)]*\\)")
private val RE_LINK      = Regex("\\[([^\\]]+)]\\(([^)\\s]+)[^)]*\\)")
/**
 * The URL stops at JOIN and at placeholder delimiters, so it cannot swallow the next line or a
 * stashed span's placeholder.
 */
private val RE_AUTOLINK  = Regex("https?://[^\\s<>()\\u0001\\u0003\\u0004]+")
private val RE_BOLD      = Regex("\\*\\*(.+?)\\*\\*")
/**
 * Runs after the bold pass, which has already removed the "**" delimiters from the joined text.
 */
private val RE_ITALIC    = Regex("\\*([^*]+)\\*")
private val RE_DEL       = Regex("~~(.+?)~~")
private val RE_PH        = Regex("\\u0003(\\d+)\\u0004")
/**
 * Takes the leading word of the fence info, e.g. "```C++ title" gives "c++" after lowercasing.
 */
private val RE_FENCE_LANG = Regex("^[\\w+#.-]+")

fun renderMarkdown(src: String): List<MdBlock> {
    // HTMLコメントを除いてから行に分ける
    val stripped = stripHtmlComments(src)
    // Normalises CRLF and lone CR to LF before splitting.
    val lines = Regex("\\r\\n?").replace(stripped, "\n").split("\n")
    val out = mutableListOf<MdBlock>()

    var para = mutableListOf<String>()
    var listItems = mutableListOf<Triple<Boolean, Int, String>>() // ordered, depth, text
    var quote = mutableListOf<String>()
    // Null means outside a fence; a non-null list means fence lines are being collected.
    var code: MutableList<String>? = null
    var codeLang = ""
    // Counts consecutive empty lines; they are emitted as one BlankLines block (capped at 30) only
    // when a non-empty line follows.
    var blanks = 0

    fun flushPara() {
        if (para.isNotEmpty()) {
            // Joining with JOIN lets emphasis span lines, e.g. "a **b" and "c** d" yield a Bold
            // span that splitAtJoins then cuts into one group per line.
            val text = para.joinToString("$JOIN")
            out.add(MdBlock.Paragraph(splitAtJoins(parseInline(text))))
            para = mutableListOf()
        }
    }
    fun flushList() {
        if (listItems.isNotEmpty()) {
            // Each item becomes its own block, so list items are never joined across lines.
            for ((ordered, depth, text) in listItems) out.add(MdBlock.ListItem(ordered, depth, parseInline(text)))
            listItems = mutableListOf()
        }
    }
    fun flushQuote() {
        if (quote.isNotEmpty()) {
            out.add(MdBlock.Quote(splitAtJoins(parseInline(quote.joinToString("$JOIN")))))
            quote = mutableListOf()
        }
    }
    fun flushCode() {
        code?.let { out.add(MdBlock.CodeBlock(it.joinToString("\n"), codeLang)); code = null; codeLang = "" }
    }
    fun flushAll() { flushPara(); flushList(); flushQuote() }

    var i = 0
    while (i < lines.size) {
        val raw = lines[i]

        // fenced コードブロックの中身 (閉じ行まで生のまま集める)
        val codeLines = code
        // Inside a fence, any line whose trimmed start begins with ``` closes it, including
        // "```js"; other lines are kept untrimmed.
        if (codeLines != null) {
            if (raw.trimStart().startsWith("```")) flushCode() else codeLines.add(raw)
            i++; continue
        }

        val line = raw.trim()

        // A line that is empty after trimming ends any pending paragraph, list or quote.
        if (line.isEmpty()) {
            flushAll()
            blanks++
            i++; continue
        }
        if (blanks > 0) {
            out.add(MdBlock.BlankLines(minOf(blanks, 30)))
            blanks = 0
        }

        // An unclosed fence collects lines to the end of the input and is emitted by the final
        // flushCode.
        if (line.startsWith("```")) {
            flushAll()
            code = mutableListOf()
            codeLang = RE_FENCE_LANG.find(line.removePrefix("```").trim())?.value.orEmpty().lowercase()
            i++; continue
        }

        // 見出し
        val heading = RE_HEADING.find(line)
        if (heading != null) {
            flushAll()
            // Level is the number of '#'; a line like "####### x" fails the regex and falls
            // through to a paragraph.
            out.add(MdBlock.Heading(heading.groupValues[1].length, parseInline(heading.groupValues[2])))
            i++; continue
        }

        // 水平線
        if (RE_RULE.matches(line)) {
            flushAll()
            out.add(MdBlock.Rule)
            i++; continue
        }

        // 引用
        val quoteMatch = RE_QUOTE.find(line)
        // Consecutive quote lines accumulate into one Quote; a single optional space after '>' is
        // dropped.
        if (quoteMatch != null) {
            flushPara(); flushList()
            quote.add(quoteMatch.groupValues[1])
            i++; continue
        }

        // 表 (ヘッダ行 + 区切り行 + データ行)
        if (line.startsWith("|") && i + 1 < lines.size && isSepRow(lines[i + 1])) {
            flushAll()
            val headers = splitRow(line)
            // Per column, ":---:" maps to 1, "---:" to 2, and anything else (including ":---") to
            // 0.
            val aligns = splitRow(lines[i + 1]).map { alignOf(it) }
            val rows = mutableListOf<List<String>>()
            // Skips the header and separator lines.
            i += 2
            while (i < lines.size && lines[i].trim().startsWith("|")) {
                rows.add(splitRow(lines[i]))
                i++
            }
            out.add(MdBlock.Table(headers, aligns, rows))
            continue
        }

        // 箇条書き / 番号付き
        val item = RE_LIST.find(raw)
        if (item != null) {
            flushPara(); flushQuote()
            // Tabs count as four spaces and every two spaces add one level, e.g. 3 spaces give
            // depth 1 and 4 or more give 2.
            var depth = minOf(item.groupValues[1].replace("\t", "    ").length / 2, 2)
            // 前項目+1段より深くはネストしない
            if (listItems.isNotEmpty()) depth = minOf(depth, listItems.last().second + 1)
            // Ordered when the marker starts with a digit.
            listItems.add(Triple(item.groupValues[2][0].isDigit(), depth, item.groupValues[3]))
            i++; continue
        }

        // それ以外は段落へ畳む(空行まで連結)
        flushList(); flushQuote()
        para.add(line)
        i++
    }
    // 入力末尾の空行数は出力しない
    flushCode()
    flushAll()
    return out
}

// HTMLコメントを除去する。フェンス内の行はそのまま残し、
// 複数行にまたがるコメントは閉じるまでの行を空行にする
private fun stripHtmlComments(src: String): String {
    val lines = Regex("\\r\\n?").replace(src, "\n").split("\n")
    val out = mutableListOf<String>()
    var inFence = false
    var inComment = false
    for (raw in lines) {
        var line = raw
        // Fence lines pass through unchanged and toggle fence mode.
        if (line.trimStart().startsWith("```")) {
            inFence = !inFence
            out.add(line)
            continue
        }
        if (inFence) {
            out.add(line)
            continue
        }
        if (inComment) {
            val end = line.indexOf("-->")
            if (end < 0) {
                // Lines inside a multi-line comment become empty, keeping the line count, and
                // renderMarkdown treats them as blank lines.
                out.add("")
                continue
            }
            // 閉じ記号の直後から続きを処理する
            line = line.substring(end + 3)
            inComment = false
        }
        // 一致部分を退避して除去の対象から外し、最後に戻す
        val saves = mutableListOf<String>()
        // Code spans are masked with RE_PH-style placeholders so a "<!--" inside backticks is not
        // removed.
        val masked = Regex("`[^`]*`").replace(line) { m ->
            saves.add(m.value)
            "\u0003" + (saves.size - 1) + "\u0004"
        }
        // Removes every complete comment on the line.
        var text = Regex("<!--.*?-->").replace(masked, "")
        val open = text.indexOf("<!--")
        // An opener without a closer drops the rest of the line and carries comment mode into the
        // following lines.
        if (open >= 0) {
            text = text.substring(0, open)
            inComment = true
        }
        out.add(RE_PH.replace(text) { m -> saves[m.groupValues[1].toInt()] })
    }
    return out.joinToString("\n")
}

/**
 * Removes one outer pipe on each side and protects escaped pipes, e.g. "| a | b\|c |" gives ["a",
 * "b|c"].
 */
private fun splitRow(l: String): List<String> {
    return l.trim().removePrefix("|").removeSuffix("|")
        .replace("\\|", "$CELL_ESC")
        .split(*charArrayOf('|')).map { it.trim().replace("$CELL_ESC", "|") }
}

/**
 * Every cell must be dashes with optional colons at either end, e.g. "|---|:-:|" is true, while "|
 * - x |" and an empty cell are false.
 */
private fun isSepRow(l: String): Boolean {
    val t = l.trim()
    if (!t.contains('|')) return false
    val cells = splitRow(t)
    return cells.isNotEmpty() && cells.all { it.matches(Regex(":?-+:?")) }
}

private fun alignOf(c: String): Int = when {
    c.startsWith(":") && c.endsWith(":") -> 1
    c.endsWith(":") -> 2
    else -> 0
}

// ---- インラインパーサ ----
private const val JOIN: Char = '\u0001'
/**
 * Temporary marker for "\|" inside a table row while it is split on '|'.
 */
private const val CELL_ESC: Char = '\u0002'

/**
 * Earlier passes stash spans and leave placeholders, and the final loop expands them back, so the
 * order code, image, link, autolink, bold, italic, strikethrough decides precedence.
 */
fun parseInline(s: String): List<InlineSpan> {
    // style: 0=素文字 2=リンク 3=太字 4=斜体 5=取消線
    data class Atom(val text: String, val style: Int, val phIdx: Int = -1, val url: String = "")

    // A placeholder's number is the index of its span in this list.
    val stash = mutableListOf<InlineSpan>()
    var atoms = listOf(Atom(s, 0))

    fun join(): String = atoms.joinToString("") { it.text }

    // 結合文字列上の範囲 [from, to) に重なるアトム片を out へ写す。
    // restyle 指定時は style が一致する片だけ restyle に付け替える
    fun emitRange(style: Int, out: MutableList<Atom>, from: Int, to: Int, restyle: Int?) {
        var j = 0
        for (a in atoms) {
            val aStart = j
            val aEnd = j + a.text.length
            j = aEnd
            if (aEnd <= from) continue
            if (aStart >= to) break
            // Offsets are made local to the atom, e.g. atoms "ab" and "cde" with range [1,4) give
            // "b" and "cd".
            val start = max(from, aStart) - aStart
            val end = min(to, aEnd) - aStart
            val sub = a.text.substring(start, end)
            if (restyle != null && a.style == style) out.add(Atom(sub, restyle))
            else out.add(a.copy(text = sub))
        }
    }

    // regex の第1グループに当たる部分を restyle に付け替える
    fun styledPass(style: Int, regex: Regex, restyle: Int) {
        // The delimiters outside group 1 are dropped because the cursor jumps past the whole
        // match, e.g. "a **b** c" becomes "a ", bold "b" and " c".
        val text = join()
        val matches = regex.findAll(text).toList()
        if (matches.isEmpty()) return
        val out = mutableListOf<Atom>()
        var cursor = 0
        for (m in matches) {
            val c = m.groups[1]!!
            emitRange(style, out, cursor, m.range.first, null)
            // Only atoms still in the given style are restyled; a placeholder inside "**...**"
            // becomes a bold atom, but expand still emits its stashed span unchanged.
            emitRange(style, out, c.range.first, c.range.last + 1, restyle)
            cursor = m.range.last + 1
        }
        emitRange(style, out, cursor, text.length, null)
        atoms = out
    }

    // code spans
    val codeText = join()
    // Code spans go first so their contents are never read as other markup.
    val codeMatches = RE_CODE.findAll(codeText).toList()
    if (codeMatches.isNotEmpty()) {
        val atomsNext = mutableListOf<Atom>()
        var cursor = 0
        for (m in codeMatches) {
            emitRange(0, atomsNext, cursor, m.range.first, null)
            stash.add(InlineSpan.Code(m.groupValues[1]))
            atomsNext.add(Atom("\u0003" + (stash.size - 1) + "\u0004", 0, stash.size - 1))
            cursor = m.range.last + 1
        }
        emitRange(0, atomsNext, cursor, codeText.length, null)
        atoms = atomsNext
    }

    // images
    val imageText = join()
    // Images are taken before links because "![a](u)" also matches the link pattern.
    val imageMatches = RE_IMAGE.findAll(imageText).toList()
    if (imageMatches.isNotEmpty()) {
        val atomsNext = mutableListOf<Atom>()
        var cursor = 0
        for (m in imageMatches) {
            emitRange(0, atomsNext, cursor, m.range.first, null)
            stash.add(InlineSpan.Image(m.groupValues[2], m.groupValues[1]))
            atomsNext.add(Atom("\u0003" + (stash.size - 1) + "\u0004", 0, stash.size - 1))
            cursor = m.range.last + 1
        }
        emitRange(0, atomsNext, cursor, imageText.length, null)
        atoms = atomsNext
    }

    // links。ラベル内のプレースホルダはリンク文字列中の素文字へ戻す
    val linkText = join()
    val linkMatches = RE_LINK.findAll(linkText).toList()
    if (linkMatches.isNotEmpty()) {
        val atomsNext = mutableListOf<Atom>()
        var cursor = 0
        for (m in linkMatches) {
            emitRange(0, atomsNext, cursor, m.range.first, null)
            // Placeholders inside the label (for example a code span) are flattened to plain text
            // via inlineLiteral.
            val label = inlineLiteral(m.groupValues[1], stash)
            stash.add(InlineSpan.Link(label, m.groupValues[2]))
            atomsNext.add(Atom("\u0003" + (stash.size - 1) + "\u0004", 0, stash.size - 1))
            cursor = m.range.last + 1
        }
        emitRange(0, atomsNext, cursor, linkText.length, null)
        atoms = atomsNext
    }

    // 裸URL自動リンク(trimEnd で削った末尾は本文側に返す)
    val autoText = join()
    val autoMatches = RE_AUTOLINK.findAll(autoText).toList()
    if (autoMatches.isNotEmpty()) {
        val atomsNext = mutableListOf<Atom>()
        var cursor = 0
        for (m in autoMatches) {
            val trimmed = m.value.trimEnd(*charArrayOf('.', ',', ';', ':', '!', '?', '\'', '"'))
            if (trimmed.isEmpty()) continue
            emitRange(0, atomsNext, cursor, m.range.first, null)
            stash.add(InlineSpan.Link(trimmed, trimmed))
            atomsNext.add(Atom("\u0003" + (stash.size - 1) + "\u0004", 0, stash.size - 1))
            // Puts the trimmed tail back as ordinary text.
            emitRange(0, atomsNext, m.range.first + trimmed.length, m.range.last + 1, null)
            cursor = m.range.last + 1
        }
        emitRange(0, atomsNext, cursor, autoText.length, null)
        atoms = atomsNext
    }

    // bold
    styledPass(0, RE_BOLD, 3)
    // italic
    styledPass(0, RE_ITALIC, 4)
    // strikethrough
    styledPass(0, RE_DEL, 5)

    // プレースホルダを退避済みのスパンへ戻し、間の文字列は emit へ渡す
    fun expand(text: String, into: MutableList<InlineSpan>, emit: (String) -> Unit) {
        // A placeholder whose index is not in the stash is dropped, and its surrounding text is
        // kept.
        var pos = 0
        for (m in RE_PH.findAll(text)) {
            if (m.range.first > pos) emit(text.substring(pos, m.range.first))
            stash.getOrNull(m.groupValues[1].toInt())?.let { into.add(it) }
            pos = m.range.last + 1
        }
        if (pos < text.length) emit(text.substring(pos))
    }

    val spans = mutableListOf<InlineSpan>()
    for (a in atoms) when (a.style) {
        2 -> spans.add(InlineSpan.Link(a.text, a.url))
        0 -> expand(a.text, spans) { spans.add(InlineSpan.Plain(it)) }
        3 -> expand(a.text, spans) { spans.add(InlineSpan.Bold(it)) }
        4 -> expand(a.text, spans) { spans.add(InlineSpan.Italic(it)) }
        else -> expand(a.text, spans) { spans.add(InlineSpan.Del(it)) }
    }
    return spans
}

// リンクテキスト内のプレースホルダを退避済みスパンの文字列へ戻す
private fun inlineLiteral(text: String, stash: List<InlineSpan>): String = RE_PH.replace(text) { m ->
    when (val span = stash.getOrNull(m.groupValues[1].toInt())) {
        is InlineSpan.Code -> span.text
        is InlineSpan.Link -> span.text
        is InlineSpan.Image -> span.alt
        else -> ""
    }
}

/**
 * Splits spans into one group per JOIN-separated line, e.g. Plain("a" + JOIN + "b") gives [[Plain
 * a], [Plain b]]; Image spans are never split.
 */
private fun splitAtJoins(spans: List<InlineSpan>): List<List<InlineSpan>> {
    val cells = mutableListOf<List<InlineSpan>>()
    var cur = mutableListOf<InlineSpan>()
    // JOIN の位置で区切り、新しい組を始める
    fun pushSplit(s: String, make: (String) -> InlineSpan) {
        s.split(JOIN).forEachIndexed { idx, piece ->
            if (idx > 0) { cells.add(cur); cur = mutableListOf() }
            // Empty pieces add no span, but each JOIN still starts a new group.
            if (piece.isNotEmpty()) cur.add(make(piece))
        }
    }
    for (s in spans) when (s) {
        is InlineSpan.Plain -> pushSplit(s.text) { InlineSpan.Plain(it) }
        is InlineSpan.Bold -> pushSplit(s.text) { InlineSpan.Bold(it) }
        is InlineSpan.Italic -> pushSplit(s.text) { InlineSpan.Italic(it) }
        is InlineSpan.Del -> pushSplit(s.text) { InlineSpan.Del(it) }
        is InlineSpan.Code -> pushSplit(s.text) { InlineSpan.Code(it) }
        is InlineSpan.Link -> pushSplit(s.text) { InlineSpan.Link(it, s.url) }
        is InlineSpan.Image -> cur.add(s)
    }
    // The last group is always added, so even an empty input yields one empty group.
    cells.add(cur)
    return cells
}
