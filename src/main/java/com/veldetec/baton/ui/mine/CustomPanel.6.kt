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
    // These defaults are repeated in the field labels below; change both together. Plain remember
    // keeps no saved schedule, so the fields show these values each time the panel enters
    // composition.
    var subEvening by remember { mutableStateOf("18:00") }
    // 持仓股简报：早报 / 午报
    var holdMorning by remember { mutableStateOf("08:30") }
    var holdNoon by remember { mutableStateOf("12:30") }
    // 保存结果提示；为空时不显示。
    var status by remember { mutableStateOf("") }
    // 保存中禁用按钮，避免重复提交。
    var saving by remember { mutableStateOf(false) }
    // This scope is cancelled when CustomPanel leaves composition.
    val scope = rememberCoroutineScope()

    fun savePrefs() {
        // The coroutine runs in the composition's scope, so leaving the panel mid-save cancels it.
        // The finally block still clears saving, whether the save finishes, throws or is
        // cancelled, so the button always re-enables.
        scope.launch {
            saving = true
            try {
                container.saveBriefSchedule(subMorning, subEvening, holdMorning, holdNoon)
                // Status only changes on success and is never cleared, so the hint stays visible
                // after later edits.
                status = "已保存"
            } finally {
                saving = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        BleedBlock {
            Text(
                "\u51fa\u520a\u65f6\u95f4",
                color = StudioColors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            HintText(
                "\u5230\u70b9\u81ea\u52a8\u51fa\u520a\uff0c\u653e\u5728\u300c\u7b80\u62a5\u300d\u9875\u3002\u9ed8\u8ba4\u65f6\u95f4\u968f\u65f6\u6539\u3002",
                Modifier.padding(top = 4.dp),
            )

            Text(
                "\u8ba2\u9605\u7b80\u62a5",
                modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                color = StudioColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Weight 1f on both columns splits the row evenly: each gets half the width left
                // after the 10dp gap.
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("\u65e9\u520a\uff08\u9ed8\u8ba4 08:00\uff09")
                    TimeField(subMorning, { subMorning = it })
                }
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("\u665a\u520a\uff08\u9ed8\u8ba4 18:00\uff09")
                    TimeField(subEvening, { subEvening = it })
                }
            }

            Text(
                "\u6301\u4ed3\u80a1\u7b80\u62a5",
                modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                color = StudioColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("\u65e9\u62a5\uff08\u9ed8\u8ba4 08:30\uff09")
                    TimeField(holdMorning, { holdMorning = it })
                }
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("\u5348\u62a5\uff08\u9ed8\u8ba4 12:30\uff09")
                    TimeField(holdNoon, { holdNoon = it })
                }
            }

            // The button is disabled while saving is true, which blocks a second submit during a
            // save.
            PrimaryButton(
                "\u4fdd\u5b58",
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                !saving,
                onClick = { savePrefs() },
            )
            // Nothing is shown until the first successful save.
            if (status.isNotEmpty()) {
                HintText(status, Modifier.padding(top = 4.dp))
            }
        }
    }
}
