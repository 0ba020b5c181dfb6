/*
 * Models a parsed Markdown document as a closed set of block kinds; text blocks hold InlineSpan
 * lists, and Paragraph and Quote keep one span list per line.
 */
package com.veldetec.baton.core.md

sealed class MdBlock {
    data class Heading(val level: Int, val spans: List<InlineSpan>) : MdBlock()
    data class Paragraph(val lines: List<List<InlineSpan>>) : MdBlock()
    data class ListItem(val ordered: Boolean, val level: Int, val spans: List<InlineSpan>) : MdBlock()
    data class CodeBlock(val text: String, val lang: String) : MdBlock()
    data class Quote(val lines: List<List<InlineSpan>>) : MdBlock()
    /**
     * Table cells are plain strings, not span lists.
     */
    data class Table(
        val headers: List<String>,
        val aligns: List<Int>,
        val rows: List<List<String>>,
    ) : MdBlock()
    object Rule : MdBlock()
    /**
     * Stands for a run of empty lines as one block carrying their count.
     */
    data class BlankLines(val count: Int) : MdBlock()
}
