/*
 * Renders one padded hint line telling the user to add a first subscription source; the
 * ColumnScope receiver means it can only be called inside a Column.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veldetec.baton.ui.components.HintText

/** 空状态提示。 */
@Composable
internal fun ColumnScope.SubsPanelHint() {

    HintText("还没有订阅，在「添加订阅」里加第一个源。", Modifier.padding(14.dp))
}
