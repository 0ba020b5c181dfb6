package com.veldetec.baton.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Flat line-icon set for the file browser, drawn as filled and stroked paths.
 *
 * Every icon shares one chrome: a 24dp grid and — for most files — a rounded document
 * sheet. Typed documents add a coloured accent band across the bottom of the sheet with
 * their glyph drawn on it.
 *
 * Colours are fixed.
 */
object FsIcons {

    /**
     * The colour longs are ARGB with 0xFF alpha, so every fill and stroke is opaque.
     */
    private const val WHITE = 0xFFFFFFFFL

    // Rounded document sheet on the 24dp grid.
    private const val PAGE =
        "M6.5 2 h11 a2.5 2.5 0 0 1 2.5 2.5 v15 a2.5 2.5 0 0 1 -2.5 2.5 h-11 a2.5 2.5 0 0 1 -2.5 -2.5 v-15 a2.5 2.5 0 0 1 2.5 -2.5 Z"

    // The accent band across the bottom of the sheet, following its rounded bottom corners.
    private const val BAND =
        "M4 13.5 h16 v6 a2.5 2.5 0 0 1 -2.5 2.5 h-11 a2.5 2.5 0 0 1 -2.5 -2.5 Z"

    /** Folder icon for directories, file-type icon otherwise. */
    fun forEntry(name: String, isDir: Boolean): ImageVector {
        // Directories are checked before the extension, so a folder named "backup.zip" still gets
        // the folder icon.
        if (isDir) return Folder
        // With no dot the extension is "", so "Makefile" gets the generic icon; only the last
        // suffix counts, so "a.tar.gz" maps by "gz". lowercase() ignores the device locale, so
        // "PHOTO.JPG" matches "jpg", and every key below must be lowercase.
        val ext = name.substringAfterLast('.', "").lowercase()
        return forExt(ext)
    }

    /** Per-extension icon; unknown extensions get the generic file icon. */
    private fun forExt(ext: String): ImageVector = when (ext) {
        "doc", "docx", "docm", "rtf" -> Word
        "xls", "xlsx", "xlsm", "csv" -> Excel
        "ppt", "pptx", "ppsx", "pps" -> Ppt
        "pdf" -> Pdf
        "md", "markdown" -> Markdown
        "txt", "log", "ini", "conf" -> Text
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "svg" -> Image
        "mp4", "mkv", "webm", "mov", "avi", "wmv", "flv", "rm", "rmvb" -> Video
        "mp3", "wav", "flac", "aac", "ogg", "m4a" -> Audio
        "zip", "rar", "7z", "tar", "gz", "bz2", "xz", "jar" -> Archive
        "json", "yaml", "yml", "xml", "toml" -> Code
        "kt", "kts" -> Kotlin
        "c", "h" -> C
        "cpp", "cc", "cxx", "hpp", "hh", "hxx" -> Cpp
        "cs" -> Cs
        "js", "mjs", "cjs" -> Js
        "jsx" -> Js
        "ts", "mts", "cts" -> Ts
        "tsx" -> Ts
        "vue" -> Vue
        "java" -> Java
        "py", "pyw" -> Python
        "lua" -> Code
        "go" -> Go
        "rs" -> Rust
        "sh", "bash", "zsh" -> Shell
        "ps1", "bat", "cmd" -> Shell
        "sql" -> Sql
        "html", "htm", "xhtml" -> Html
        "css", "scss", "sass", "less" -> Css
        "rb" -> Ruby
        "php" -> Code
        "apk", "exe", "msi", "msix" -> App
        else -> Generic
    }

    // ---- Glyph primitives ---------------------------------------------------------------

    /** Build a square 24dp icon from a drawing block. */
    private fun build(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .apply(block)
            .build()

    /**
     * PathParser runs once per path. Every icon is a val, so the whole set is parsed when FsIcons
     * is first accessed, not per draw.
     */
    private fun ImageVector.Builder.addFilledPath(data: String, color: Long): ImageVector.Builder =
        addPath(pathData = PathParser().parsePathString(data).toNodes(), fill = SolidColor(Color(color)))

    private fun ImageVector.Builder.addStrokedPath(data: String, color: Long, w: Float = 2f): ImageVector.Builder =
        addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            stroke = SolidColor(Color(color)),
            strokeLineWidth = w,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )

    /** White document sheet with a light outline. */
    private fun ImageVector.Builder.page() {
        // Fill comes before outline so the 1.2 stroke is not covered. It is centred on the edge,
        // so it reaches 0.6 past the sheet's x 4–20, y 2–22 and still fits the 24 grid.
        addFilledPath(PAGE, 0xFFFFFFFFL)
        addStrokedPath(PAGE, 0xFFD6DAE0L, w = 1.2f)
    }

    /** The accent band across the bottom of the page. */
    private fun ImageVector.Builder.band(color: Long): ImageVector.Builder =
        addFilledPath(BAND, color)

    // ---- The icon set -------------------------------------------------------------------

    /** Folder — tab and body in fixed amber tones. */
    val Folder: ImageVector = build("fs-folder") {
        // The tab reaches y ≈ 10.26 and the body starts at 9.7. The 0.56 overlap, painted over by
        // the body, leaves no seam between the two tones.
        addFilledPath(
            "M3 6.4 a2 2 0 0 1 2 -2 h4.3 a2 2 0 0 1 1.56.75 l1.3 1.63 a1.2 1.2 0 0 0 .94.45 H19 a2 2 0 0 1 2 2 v1.03 H3 Z",
            0xFFE9A23BL,
        )
        addFilledPath("M3 9.7 h18 v8.1 a2 2 0 0 1 -2 2 H5 a2 2 0 0 1 -2 -2 Z", 0xFFFFC53DL)
    }

    /** Word — sheet, blue band, white `W`. */
    val Word: ImageVector = build("fs-word") {
        page()
        // The band is drawn after page() so it covers the sheet's bottom outline. The glyph comes
        // last and must stay within the band's y 13.5–22.
        band(0xFF185ABDL)
        addStrokedPath("M8 20.2 l1.8 -4.6 2.2 3.1 2.2 -3.1 1.8 4.6", WHITE, w = 1.8f)
    }

    /** Excel — sheet, green band, white `X`. */
    val Excel: ImageVector = build("fs-excel") {
        page()
        band(0xFF107C41L)
        addStrokedPath("M8.6 15.9 l6.8 4.3", WHITE, w = 1.8f)
        addStrokedPath("M15.4 15.9 l-6.8 4.3", WHITE, w = 1.8f)
    }

    /** PowerPoint — sheet, orange band, white `P`. */
    val Ppt: ImageVector = build("fs-ppt") {
        page()
        band(0xFFED6C47L)
        addStrokedPath("M10.2 20.4 v-4.9 h2 a1.9 1.9 0 0 1 0 3.8 h-2", WHITE, w = 1.8f)
    }

    /** PDF — sheet, red band, white rules. */
    val Pdf: ImageVector = build("fs-pdf") {
        page()
        band(0xFFB7302AL)
        addStrokedPath("M8 16.2 h8", WHITE, w = 1.7f)
        addStrokedPath("M8 18.8 h8", WHITE, w = 1.7f)
    }

    /** Markdown — sheet, slate band, `M` stroke + down-arrow. */
    val Markdown: ImageVector = build("fs-markdown") {
        page()
        band(0xFF334155L)
        addStrokedPath("M7.6 19.6 v-3.2 l1.8 2.1 1.8 -2.1 v3.2", WHITE, w = 1.7f)
        addStrokedPath("M15.7 16.2 v3.4", WHITE, w = 1.7f)
        // A path that opens with a relative "m" treats it as absolute under SVG rules, so this
        // starts at (14.3, 18.2).
        addStrokedPath("m14.3 18.2 1.4 1.4 1.4 -1.4", WHITE, w = 1.7f)
    }

    /** Plain text — text lines. */
    val Text: ImageVector = build("fs-text") {
        page()
        addStrokedPath("M8.2 8.6 h7.6", 0xFF8FA3BCL, w = 1.8f)
        addStrokedPath("M8.2 12 h7.6", 0xFF8FA3BCL, w = 1.8f)
        addStrokedPath("M8.2 15.4 h4.6", 0xFF8FA3BCL, w = 1.8f)
    }

    /** Image — round sun + mountain. */
    val Image: ImageVector = build("fs-image") {
        page()
        // A full circle is two half-circle arcs, because an SVG arc whose end point equals its
        // start point draws nothing. The same two-arc form is used for the other round marks.
        addFilledPath("M7.7 9.6 a1.7 1.7 0 1 0 3.4 0 a1.7 1.7 0 1 0 -3.4 0 Z", 0xFFF6B93BL)
        addFilledPath("M5.4 18.2 l3.6 -4.6 2.9 3.5 2 -2.4 4.7 3.5 Z", 0xFF3E8E5AL)
    }

    /** Video — rounded frame with centered play glyph. */
    val Video: ImageVector = build("fs-video") {
        page()
        addFilledPath("M8.5 7.2 h7 a2 2 0 0 1 2 2 v5.6 a2 2 0 0 1 -2 2 h-7 a2 2 0 0 1 -2 -2 V9.2 a2 2 0 0 1 2 -2 Z", 0xFF2563EBL)
        addFilledPath("m10.6 10.2 4.1 2.7 -4.1 2.7 Z", WHITE)
    }

    /** Audio — beamed eighth notes. */
    val Audio: ImageVector = build("fs-audio") {
        page()
        addStrokedPath("M10.6 15.8 V8.9 l5.8 -1.1 v6.8", 0xFF7C3AEDL, w = 1.6f)
        addFilledPath("M7.6 15.8 a1.5 1.5 0 1 0 3 0 a1.5 1.5 0 1 0 -3 0 Z", 0xFF7C3AEDL)
        addFilledPath("M13.4 14.6 a1.5 1.5 0 1 0 3 0 a1.5 1.5 0 1 0 -3 0 Z", 0xFF7C3AEDL)
    }

    /** Archive — box body with a divider, zip teeth and pull. */
    val Archive: ImageVector = build("fs-archive") {
        // Archive has no page(). This box is its whole background, and the white marks below are
        // drawn on it.
        addFilledPath(
            "M6.7 5.2 h10.6 a2.2 2.2 0 0 1 2.2 2.2 v11.2 a2.2 2.2 0 0 1 -2.2 2.2 H6.7 a2.2 2.2 0 0 1 -2.2 -2.2 V7.4 a2.2 2.2 0 0 1 2.2 -2.2 Z",
            0xFF93A1B5L,
        )
        // Divider
        addStrokedPath("M4.5 9.8 h15", WHITE, w = 1.2f)
        // Zip teeth
        addStrokedPath("M12 11 v1.5", WHITE, w = 1.6f)
        addStrokedPath("M12 14.4 v1.5", WHITE, w = 1.6f)
        // Pull
        addFilledPath("M11.2 16.6 h1.6 v2.6 a0.8 0.8 0 0 1 -1.6 0 Z", WHITE)
    }

    /** Generic code — `</>` angle brackets. */
    val Code: ImageVector = build("fs-code") {
        page()
        // After a moveto, further coordinate pairs are implicit linetos, so these three points
        // form a polyline.
        addStrokedPath("M8.9 11.1 6.9 13.4 8.9 15.7", 0xFF475569L, w = 1.7f)
        addStrokedPath("M15.1 11.1 17.1 13.4 15.1 15.7", 0xFF475569L, w = 1.7f)
        addStrokedPath("M13.4 9.7 10.6 17.1", 0xFF475569L, w = 1.7f)
    }

    /** Vue — a white `V` with an inner notch on a green band. */
    val Vue: ImageVector = build("fs-vue") {
        page()
        band(0xFF42B883L)
        addStrokedPath("M8.4 15.5 l3.6 4.8 3.6 -4.8", WHITE, w = 1.6f)
        // Inner notch; it starts 1.25 either side of x 12, inside the outer V's 3.6.
        addStrokedPath("M10.75 15.5 12 17.2 l1.25 -1.7", WHITE, w = 1.6f)
    }

    /** JavaScript — `#F7DF1E` band with a dark “JS” wordmark. */
    val Js: ImageVector = build("fs-js") {
        page()
        band(0xFFF7DF1EL)
        addStrokedPath("M10.7 15.3 v3 a1.4 1.4 0 0 1 -2.8 0", 0xFF23272FL, w = 1.6f)
        addStrokedPath("M15.9 15.3 h-2.1 v1.75 h2.1 v1.75 h-2.1", 0xFF23272FL, w = 1.6f)
    }

    /** TypeScript — `#3178C6` band with a white “TS” wordmark. */
    val Ts: ImageVector = build("fs-ts") {
        page()
        band(0xFF3178C6L)
        // One path can hold several subpaths, and all of them share this stroke width and the
        // round caps.
        addStrokedPath("M8.3 15.3 h4.3 M10.45 15.3 v4.7", WHITE, w = 1.6f)
        addStrokedPath("M15.9 15.3 h-2.1 v1.75 h2.1 v1.75 h-2.1", WHITE, w = 1.6f)
    }

    /** Java — a cup outline on an orange band. */
    val Java: ImageVector = build("fs-java") {
        page()
        band(0xFFE76F00L)
        addStrokedPath("M9.2 15.9 h5.6 v2.8 a1.6 1.6 0 0 1 -1.6 1.6 h-2.4 a1.6 1.6 0 0 1 -1.6 -1.6 Z", WHITE, w = 1.4f)
        addStrokedPath("M14.8 16.4 a1.8 1.8 0 0 1 0 2.5", WHITE, w = 1.4f)
    }

    /** Go — round letter marks on a cyan band. */
    val Go: ImageVector = build("fs-go") {
        page()
        band(0xFF00ADD8L)
        addStrokedPath("M9.45 17.85 a1.85 1.85 0 1 0 3.7 0 a1.85 1.85 0 1 0 -3.7 0", WHITE, w = 1.5f)
        // The arc ends 0.1 right and 4 below its start and takes the large sweep, leaving a gap on
        // the right for the bar of the G.
        addStrokedPath("M16.2 15.8 a2.3 2.3 0 1 0 .1 4 M16.7 17.9 h-2.7", WHITE, w = 1.5f)
    }

    /** Rust — a cog on a rust-orange band. */
    val Rust: ImageVector = build("fs-rust") {
        page()
        band(0xFFB7410EL)
        addStrokedPath("M10.1 17.9 a1.9 1.9 0 1 0 3.8 0 a1.9 1.9 0 1 0 -3.8 0", WHITE, w = 1.4f)
        // Eight short spokes, four straight and four diagonal, around the ring: the cog's teeth.
        addStrokedPath("M12 15.2 v1 M12 19.6 v1 M9.3 17.9 h1 M13.7 17.9 h1 M10.05 15.95 l0.7 0.7 M13.25 19.15 l0.7 0.7 M13.95 15.95 l-0.7 0.7 M10.75 19.15 l-0.7 0.7", WHITE, w = 1.3f)
        addFilledPath("M11.35 17.9 a0.65 0.65 0 1 0 1.3 0 a0.65 0.65 0 1 0 -1.3 0 Z", WHITE)
    }

    /** Python — a yellow `S`-curve on a `#3776AB` band. */
    val Python: ImageVector = build("fs-python") {
        page()
        band(0xFF3776ABL)
        addStrokedPath("M14.5 15.4 c-2.3 -0.4 -3.2 0.5 -3.2 1.3 c0 1.4 3.4 0.7 3.4 2.1 c0 0.9 -1.1 1.4 -3.3 1", 0xFFFFD43BL, w = 1.5f)
    }

    /** Kotlin — a `K` mark on `#7F52FF`, struck in white. */
    val Kotlin: ImageVector = build("fs-kotlin") {
        page()
        band(0xFF7F52FFL)
        addStrokedPath("M9.2 15.2 v5 M9.2 17.7 l3.6 -2.5 M9.2 17.7 l3.6 2.5", WHITE, w = 1.5f)
    }

    /** C — an open `C` on a blue band. */
    val C: ImageVector = build("fs-c") {
        page()
        band(0xFF03599CL)
        addStrokedPath("M15.6 15.7 a2.6 2.6 0 1 0 0 4.2", WHITE, w = 1.5f)
    }

    /** C++ — the `C++` wordmark on `#00599C`: a C followed by the two plus signs. */
    val Cpp: ImageVector = build("fs-cpp") {
        page()
        band(0xFF00599CL)
        addStrokedPath("M12.9 15.7 a2.5 2.5 0 1 0 0 4.1", WHITE, w = 1.4f)
        addStrokedPath("M14.6 16.5 v2.5 M13.35 17.75 h2.5 M17 16.5 v2.5 M15.75 17.75 h2.5", WHITE, w = 1.4f)
    }

    /** C# — the `C#` wordmark on `#68217A`: a C and the sharp sign. */
    val Cs: ImageVector = build("fs-cs") {
        page()
        band(0xFF68217AL)
        addStrokedPath("M12.9 15.7 a2.5 2.5 0 1 0 0 4.1", WHITE, w = 1.4f)
        addStrokedPath("M15 16.2 v3.1 M16.7 16.2 v3.1 M14.5 17.1 h2.7 M14.5 18.4 h2.7", WHITE, w = 1.3f)
    }

    /** HTML — angle brackets and a slash on an orange-red band. */
    val Html: ImageVector = build("fs-html") {
        page()
        band(0xFFE34C26L)
        addStrokedPath("M10.2 15.7 8.4 17.7 l1.8 2 M13.8 15.7 l1.8 2 -1.8 2", WHITE, w = 1.5f)
        addStrokedPath("M12.5 15.2 l-1 5", WHITE, w = 1.5f)
    }

    /** CSS — a `#` mark on `#1572B6`. */
    val Css: ImageVector = build("fs-css") {
        page()
        band(0xFF1572B6L)
        addStrokedPath("M11.1 15.9 v3.7 M13.9 15.9 v3.7 M10.3 17.1 h4.4 M10.3 18.4 h4.4", WHITE, w = 1.4f)
    }

    /** Shell — a `>_` prompt on a green band, the terminal mark. */
    val Shell: ImageVector = build("fs-shell") {
        page()
        band(0xFF16A34AL)
        addStrokedPath("M9.2 15.7 l2.1 2 -2.1 2 M12.6 19.7 h3.5", WHITE, w = 1.6f)
    }

    /** SQL — a database cylinder on an amber band. */
    val Sql: ImageVector = build("fs-sql") {
        page()
        band(0xFFD97706L)
        // The top ellipse is a full loop, but the bottom gets only its lower half arc, the visible
        // front of the cylinder.
        addStrokedPath("M9.3 16 a2.7 1.05 0 1 0 5.4 0 a2.7 1.05 0 1 0 -5.4 0 M9.3 16 v3.1 M14.7 16 v3.1 M9.3 19.1 a2.7 1.05 0 0 0 5.4 0", WHITE, w = 1.3f)
    }

    /** Ruby — the faceted gem on `#CC342D`. */
    val Ruby: ImageVector = build("fs-ruby") {
        page()
        band(0xFFCC342DL)
        addStrokedPath("M9.7 15.4 h4.6 l1.6 1.8 -3.9 3.6 -3.9 -3.6 Z", WHITE, w = 1.3f)
        addStrokedPath("M8.1 17.2 h7.8", WHITE, w = 1.3f)
    }

    /** App — window frame with a title bar and divider, for installable packages. */
    val App: ImageVector = build("fs-app") {
        // App also has no page(). The title-bar and divider strokes are white lines on this fill.
        addFilledPath(
            "M5.7 4.6 h12.6 a2.2 2.2 0 0 1 2.2 2.2 v10.4 a2.2 2.2 0 0 1 -2.2 2.2 H5.7 a2.2 2.2 0 0 1 -2.2 -2.2 V6.8 a2.2 2.2 0 0 1 2.2 -2.2 Z",
            0xFF4A72C4L,
        )
        addStrokedPath("M3.5 8.6 h17", WHITE, w = 1.3f)
        // Runs from the title-bar line (y 8.6) to the body's bottom edge (y 19.4).
        addStrokedPath("M12 8.6 v10.8", WHITE, w = 1.3f)
    }

    /** Generic file — rounded sheet with folded corner + text lines. */
    val Generic: ImageVector = build("fs-generic") {
        page()
        // Folded corner.
        addFilledPath("M15 2 l5 5 h-3.6 a1.4 1.4 0 0 1 -1.4 -1.4 Z", 0xFFE8EAEDL)
        addStrokedPath("M8.2 11 h7.6", 0xFFCBD5E1L, w = 1.7f)
        addStrokedPath("M8.2 14.4 h7.6", 0xFFCBD5E1L, w = 1.7f)
        addStrokedPath("M8.2 17.8 h4.6", 0xFFCBD5E1L, w = 1.7f)
    }
}
