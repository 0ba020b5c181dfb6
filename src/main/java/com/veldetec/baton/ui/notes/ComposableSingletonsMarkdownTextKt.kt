/*
 * Provides two placeholders for a Coil SubcomposeAsyncImage to show while an image loads. Neither
 * uses the Loading state it receives. Because each is a val on an object, callers share one lambda
 * instance instead of building a new one each time.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object ComposableSingletonsMarkdownTextKt {
    /**
     * The fixed 140dp height matters because an empty Box would otherwise measure zero tall; the
     * block is painted with CODE_BG.
     */
    val `loadingCodeBox`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(CODE_BG)
        )
    }

    /**
     * Takes whatever size the parent allows and draws nothing.
     */
    val `loadingFillBox`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize()
        )
    }
}
