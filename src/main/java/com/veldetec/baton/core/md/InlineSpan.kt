/*
 * Models inline Markdown text as a closed set of span kinds; each holds its text, and links and
 * images also hold a URL.
 */
package com.veldetec.baton.core.md

sealed class InlineSpan {
    data class Plain(val text: String) : InlineSpan()
    data class Bold(val text: String) : InlineSpan()
    data class Italic(val text: String) : InlineSpan()
    data class Del(val text: String) : InlineSpan()
    data class Code(val text: String) : InlineSpan()
    data class Link(val text: String, val url: String) : InlineSpan()
    /**
     * Unlike Link, the URL comes first here and the alt text second.
     */
    data class Image(val url: String, val alt: String) : InlineSpan()
}
