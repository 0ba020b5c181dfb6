/*
 * Defines the app's fixed palette as ARGB colors in one object that composables read directly;
 * nothing here switches for dark mode or passes through a Material color scheme.
 */
package com.veldetec.baton.ui.theme

import androidx.compose.ui.graphics.Color

/** 界面配色常量 */
object StudioColors {
    val brand = Color(0xFF0E1626)
    val bg = Color(0xFFF4F5F7)
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF1A2233)
    val muted = Color(0xFF6B7280)
    val faint = Color(0xFF9AA2B1)
    val line = Color(0xFFE5E7EB)
    val accent = Color(0xFF5C56EC)
    val accentDeep = Color(0xFF4F46C8)
    val accentSoft = Color(0xFFEEF0FF)
    val accentSoftLine = Color(0xFFC7C4F4)
    /**
     * Same value as greenDown, but they are separate fields, so changing one does not change the
     * other.
     */
    val good = Color(0xFF15803D)
    val goodSoft = Color(0xFFE8F5EC)
    val bad = Color(0xFFB91C1C)
    val badSoft = Color(0xFFFDECEC)
    /** 涨用红、跌用绿（与 good/bad 的状态语义分开） */
    val redUp = Color(0xFFD64541)
    val greenDown = Color(0xFF15803D)
    val warn = Color(0xFFB45309)
    val warnSoft = Color(0xFFFDF1E2)
    val unlanded = Color(0xFF2563EB)
    val unlandedSoft = Color(0xFFE8EFFC)
    val amber = Color(0xFFF59E0B)
    val panel = Color(0xFFF0F1F4)
    val panelSoft = Color(0xFFEEF0F3)
    val btnGray = Color(0xFFE9ECF2)
    val overview = Color(0xFFF7F7F3)
    val userBubble = Color(0xFFD8E8FF)
    /** 欢迎页背景渐变起点。 */
    val welcomeGradTop = Color(0xFFFBFCFE)
    /** 欢迎页背景渐变终点。 */
    val welcomeGradBottom = Color(0xFFF5F6F8)
}
