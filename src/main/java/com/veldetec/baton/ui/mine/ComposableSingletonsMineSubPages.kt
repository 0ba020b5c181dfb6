package com.veldetec.baton.ui.mine

import androidx.compose.runtime.Composable

/**
 * Each val is one lambda instance shared by every caller.
 */
internal object ComposableSingletonsMineSubPagesKt {
    val lambda376029468: @Composable () -> Unit = {
        ExecPanel()
    }

    val lambda383427140: @Composable () -> Unit = {
        CustomPanel()
    }
}
