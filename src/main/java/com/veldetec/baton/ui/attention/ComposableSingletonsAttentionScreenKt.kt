package com.veldetec.baton.ui.attention

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAttentionScreenKt {
    @JvmField
    var lambda: @Composable LazyItemScope.() -> Unit = {
        VoiceEmptyState()
    }
}
