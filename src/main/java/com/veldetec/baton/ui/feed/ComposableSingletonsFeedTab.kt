package com.veldetec.baton.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas of the feed tab that capture nothing.
internal object `ComposableSingletons$FeedTabKt` {

    /**
     * Lazy-list item with a fixed StatePanel message; it captures no state.
     */
    internal val `lambda$941374252`: @Composable LazyItemScope.() -> Unit =
        {
            StatePanel("正在拉取…")
        }
}
