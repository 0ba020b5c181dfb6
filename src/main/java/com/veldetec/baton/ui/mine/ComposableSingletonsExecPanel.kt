package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.veldetec.baton.ui.components.HintText

internal object ComposableSingletonsExecPanelKt {
    /**
     * A single lambda instance is held here, so every caller shares it.
     */
    val lambda1701085574: @Composable ColumnScope.() -> Unit = {
        HintText("小元往外发消息的通道在这儿配。")
    }
}
