/*
 * Supplies the welcome-screen background modifier and the theme wrapper; the wrapper always uses
 * Material's default light scheme, so StudioColors reach the UI only where composables read them
 * directly.
 */
package com.veldetec.baton.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 欢迎页背景：竖向渐变底 + 顶部居中的淡强调色径向光晕 */
fun Modifier.welcomeBg(): Modifier =
    this.background(Brush.verticalGradient(
        listOf(StudioColors.welcomeGradTop, StudioColors.welcomeGradBottom)))
        .drawBehind {
            // Drawn over the gradient: for a 400px-wide area the glow centers at (200, 0) with
            // radius 360.
            drawRect(Brush.radialGradient(
                listOf(StudioColors.accent.copy(alpha = 0.055f), Color.Transparent),
                Offset(size.width / 2f, 0f), size.width * 0.9f))
        }

@Composable
fun StudioTheme(content: @Composable () -> Unit) {
    // The result is discarded, so dark mode never changes the scheme.
    isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = lightColorScheme(),
        content = content,
    )
}
