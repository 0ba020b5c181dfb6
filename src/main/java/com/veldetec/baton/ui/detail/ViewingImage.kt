/*
 * Pairs an image name with its Compose ImageBitmap.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.ui.graphics.ImageBitmap

data class ViewingImage(val name: String, val bitmap: ImageBitmap)
