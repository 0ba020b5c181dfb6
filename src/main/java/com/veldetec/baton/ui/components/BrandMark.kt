/*
 * Draws the brand mark in a square of the given size. A rounded tile fills the central 80% with a
 * diagonal indigo gradient, a translucent band darkens its lower part, and the S logo sits on top,
 * scaled to fit the tile.
 */
package com.veldetec.baton.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.veldetec.baton.R

private val TileTop = Color(0xFF7670F5)
private val TileMid = Color(0xFF5C56EC)
private val TileDeep = Color(0xFF4B47DF)
private val FloorTint = Color(0x1A15124E)

/**
 * 品牌标记：渐变圆角方块（占 80%）+ 底部淡色地板 + S 标（[R.drawable.ic_logo_s]）。
 */
@Composable
fun BrandMark(size: Dp, modifier: Modifier = Modifier) {
    val tileSize = size * 0.8f
    // The corner radius scales with the tile, so the shape looks the same at any size; for size
    // 40.dp the tile is 32.dp and the radius is about 7.19.dp.
    val tileRadius = tileSize * 0.2246f
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize(0.8f)
                .clip(RoundedCornerShape(tileRadius))
                .background(Brush.linearGradient(0f to TileTop, 0.52f to TileMid, 1f to TileDeep)),
            contentAlignment = Alignment.TopStart
        ) {
            // 底部 38% 叠一层由透明到 FloorTint 的竖向渐变
            Box(
                Modifier.fillMaxSize().drawWithCache {
                    // Built inside drawWithCache because the gradient's start and end depend on
                    // the measured height; it is rebuilt only when the size changes, not on every
                    // draw.
                    val grad = Brush.verticalGradient(
                        listOf(Color.Transparent, FloorTint),
                        startY = this.size.height * 0.62f, endY = this.size.height
                    )
                    onDrawBehind { drawRect(grad) }
                }
            )
            // Declared after the floor box, so the logo draws above the darkening band; Fit keeps
            // its aspect ratio inside the tile.
            Image(
                painter = painterResource(R.drawable.ic_logo_s),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
