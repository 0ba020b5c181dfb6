package com.veldetec.baton.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.theme.StudioColors

/* =================== 图片预览 =================== */

@Composable
private fun PendingImage(
    uri: String,
    onRemove: () -> Unit,
    onOpen: (String) -> Unit
) {
    // The remove button is offset 8dp up and right, past the image's top-right corner. Offset does
    // not change measured size, so this Box stays 96dp and the button overhangs its bounds.
    Box(Modifier.padding(bottom = 8.dp)) {
        // Clip comes before border and clickable, so the press ripple stays inside the rounded
        // corners. Crop fills the 96dp square whatever the image's aspect ratio.
        AsyncImage(
            model = uri,
            contentDescription = "待发送的图片",
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
                .clickable { onOpen(uri) },
            contentScale = ContentScale.Crop
        )
        // 移除按钮（圆形叉）
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp)
                .size(24.dp)
                .background(Color(0xB8111216), CircleShape)
                .clickable { onRemove() },
            contentAlignment = Alignment.Center
        ) {
            // The 12dp glyph sits centred in the 24dp circle, which is the whole tap target for
            // removal.
            Icon(
                Lc.x,
                contentDescription = "移除图片",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}
