package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.FieldLabel
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.PrimaryButton
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.launch

/*
 * 自定义订阅面板：出刊时间配置（订阅简报 + 持仓股简报）与保存。
 */
@Composable
fun CustomPanel(container: AppContainer, onOpenOverview: () -> Unit) {
    // 订阅简报：早刊 / 晚刊
    var subMorning by remember { mutableStateOf("08:00") }
    var subEvening by remember { mutableStateOf("18:00") }
    // 持仓股简报：早报 / 午报
    var holdMorning by remember { mutableStateOf("08:30") }
    var holdNoon by remember { mutableStateOf("12:30") }
    // 保存结果提示；为空时不显示。
    var status by remember { mutableStateOf("") }
    // 保存中禁用按钮，避免重复提交。
    var saving by remember { mutableStateOf(false) }
    // The scope is tied to this composable's place in composition, so a save still running is
    // cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()

    fun savePrefs() {
        scope.launch {
            // Setting saving before the call lets any recomposition during the save see it as
            // true.
            saving = true
            try {
                // The four time strings go in as they are, with no format check, in this order:
                // subscription morning, subscription evening, holdings morning, holdings noon.
                container.saveBriefSchedule(subMorning, subEvening, holdMorning, holdNoon)
                // Status changes only when the save returns normally; if it throws, status keeps
                // its previous text and the exception leaves the coroutine.
                status = "已保存"
            } finally {
                // The finally block clears saving after success, failure or cancellation alike.
                saving = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        BleedBlock {
        }
    }
}
