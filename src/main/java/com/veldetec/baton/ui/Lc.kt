package com.veldetec.baton.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * 线条图标集：24dp 网格、2 宽圆头描边。
 *
 * Strokes are black; Icon's tint recolours them, so callers pick the colour.
 */
object Lc {

    /** Build a 24dp icon from stroked path strings. */
    private fun icon(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder("lc-$name", 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            paths.forEach {
                addPath(
                    pathData = PathParser().parsePathString(it).toNodes(),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 2f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    val chevronLeft: ImageVector = icon("chevron-left", "M15 18 l-6 -6 6 -6")
    val chevronRight: ImageVector = icon("chevron-right", "M9 18 l6 -6 -6 -6")
    val chevronUp: ImageVector = icon("chevron-up", "M18 15 l-6 -6 -6 6")
    val chevronDown: ImageVector = icon("chevron-down", "M6 9 l6 6 6 -6")
    val x: ImageVector = icon("x", "M18 6 L6 18", "M6 6 l12 12")
    val plus: ImageVector = icon("plus", "M12 5 v14", "M5 12 h14")
    val check: ImageVector = icon("check", "M20 6 L9 17 l-5 -5")
    val arrowUp: ImageVector = icon("arrow-up", "M12 19 V5", "M5 12 l7 -7 7 7")
    val arrowRight: ImageVector = icon("arrow-right", "M5 12 h14", "M12 5 l7 7 -7 7")

    /** Three rows, each with a dot. */
    val list: ImageVector = icon("list", "M8 6 h13", "M8 12 h13", "M8 18 h13", "M3 6 h.01", "M3 12 h.01", "M3 18 h.01")

    /** Open square with a pen across its corner (new draft). */
    val squarePen: ImageVector = icon(
        "square-pen",
        "M12 3 H5 a2 2 0 0 0 -2 2 v14 a2 2 0 0 0 2 2 h14 a2 2 0 0 0 2 -2 v-7",
        "M18.4 2.6 a2.1 2.1 0 0 1 3 3 L12 15 l-4 1 1 -4 Z",
    )

    /** Voice bars. */
    val sound: ImageVector = icon("sound", "M2 10 v3", "M6 6 v11", "M10 3 v18", "M14 8 v7", "M18 5 v13", "M22 10 v3")

    val camera: ImageVector = icon(
        "camera",
        "M14.5 4 h-5 L7 7 H4 a2 2 0 0 0 -2 2 v9 a2 2 0 0 0 2 2 h16 a2 2 0 0 0 2 -2 V9 a2 2 0 0 0 -2 -2 h-3 Z",
        "M15 13 a3 3 0 1 1 -6 0 a3 3 0 1 1 6 0 Z",
    )

    /** Frame, sun and a hill. */
    val image: ImageVector = icon(
        "image",
        "M5 3 h14 a2 2 0 0 1 2 2 v14 a2 2 0 0 1 -2 2 H5 a2 2 0 0 1 -2 -2 V5 a2 2 0 0 1 2 -2 Z",
        "M11 9 a2 2 0 1 1 -4 0 a2 2 0 1 1 4 0 Z",
        "M21 15 l-5 -5 L5 21",
    )

    val clock: ImageVector = icon("clock", "M22 12 a10 10 0 1 1 -20 0 a10 10 0 1 1 20 0 Z", "M12 6 v6 l4 2")

    /** Check inside a rounded square (accepted task). */
    val checkTab: ImageVector = icon(
        "check-tab",
        "M5 3 h14 a2 2 0 0 1 2 2 v14 a2 2 0 0 1 -2 2 H5 a2 2 0 0 1 -2 -2 V5 a2 2 0 0 1 2 -2 Z",
        "M9 12 l2 2 4 -4",
    )

    val trash: ImageVector = icon(
        "trash",
        "M3 6 h18",
        "M19 6 v14 a2 2 0 0 1 -2 2 H7 a2 2 0 0 1 -2 -2 V6",
        "M8 6 V4 a2 2 0 0 1 2 -2 h4 a2 2 0 0 1 2 2 v2",
    )

    private const val EYE = "M2 12 C5 6 19 6 22 12 C19 18 5 18 2 12 Z"
    private const val PUPIL = "M15 12 a3 3 0 1 1 -6 0 a3 3 0 1 1 6 0 Z"
    val eye: ImageVector = icon("eye", EYE, PUPIL)
    val eyeOff: ImageVector = icon("eye-off", EYE, PUPIL, "M3 3 l18 18")

    /** Nested arches. */
    val fingerprint: ImageVector = icon(
        "fingerprint",
        "M5 17 V10 a7 7 0 0 1 14 0 v3",
        "M8.5 20 c0.3 -1.2 0.5 -3 0.5 -5 v-5 a3 3 0 0 1 6 0 v4 c0 2 -0.3 4 -1 6",
        "M12 11 v4 c0 2 -0.3 3.5 -0.8 5",
    )

    /** A four-point star with two small crosses. */
    val sparkles: ImageVector = icon(
        "sparkles",
        "M12 3 l1.9 5.1 L19 10 l-5.1 1.9 L12 17 l-1.9 -5.1 L5 10 l5.1 -1.9 Z",
        "M19 3 v4", "M17 5 h4", "M5 17 v4", "M3 19 h4",
    )
}
