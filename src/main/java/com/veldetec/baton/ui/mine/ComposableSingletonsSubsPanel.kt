package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.StudioLayout

internal object ComposableSingletonsSubsPanelKt {
    val lambda1917749367: @Composable ColumnScope.() -> Unit = {
        HintText("还没有订阅，在「添加订阅」里加第一个源。", modifier = Modifier.padding(StudioLayout.gutter, 14.dp))
    }
}
