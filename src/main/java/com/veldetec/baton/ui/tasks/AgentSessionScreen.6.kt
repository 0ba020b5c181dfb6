package com.veldetec.baton.ui.tasks

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope

// Dropdown menu items of the session screen: brain choices, the hint/retry item and the thinking toggle.
@Composable
private fun ColumnScope.AgentSessionScreenMenuItems(
    activeBrain: MutableState<String>,
    container: AppContainer,
    ref: AgentSessionRef,
    context: Context,
    scope: CoroutineScope,
    providersLoaded: Boolean,
    menuOpen: MutableState<Boolean>,
    brainBusy: MutableState<Boolean>,
    providers: MutableState<List<CloudProvider>>,
    thinking: MutableState<String>,
    brainErr: MutableState<String>,
    providersErr: MutableState<String>,
    providersReload: MutableState<Int>,
) {
    // 选大脑：空串 = 跟云端服务器走
    DropdownMenuItem(
        text = { Text("\u8ddf\u968f\u4e91\u7aef\u670d\u52a1\u5668", fontSize = 13.sp) },
        onClick = {
            pickBrain(container, ref, context, scope, activeBrain, menuOpen, brainBusy, providers, thinking, brainErr, "")
        },
    )
    // One item per provider follows the fixed first item, in list order, and each passes its
    // provider_id to pickBrain where the first item passes an empty string.
    providers.value.forEach { p ->
        DropdownMenuItem(
            text = { Text(brainLabelOf(p), fontSize = 13.sp) },
            onClick = {
                pickBrain(container, ref, context, scope, activeBrain, menuOpen, brainBusy, providers, thinking, brainErr, p.provider_id)
            },
        )
    }
    // 清单为空时给一条提示项；拉清单出错时显示错误，点它可重试
    if (providersLoaded && providers.value.isEmpty()) {
        // The hint appears only after loading has finished with an empty list, so an empty list
        // that is still loading adds no item.
        DropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An empty providersErr selects the "nothing configured" wording and any
                    // non-empty value selects the retry wording. The line below follows the same
                    // split.
                    Text(
                        if (providersErr.value.isNotEmpty()) {
                            "\u6e05\u5355\u6ca1\u62c9\u5230 \u00b7 \u70b9\u6b64\u91cd\u8bd5"
                        } else {
                            "\u8fd8\u6ca1\u914d\u6a21\u578b\u670d\u52a1"
                        },
                        color = StudioColors.ink,
                        fontSize = 12.5.sp,
                    )
                    Text(
                        if (providersErr.value.isNotEmpty()) {
                            // The raw error text is shown here and is cut to two lines.
                            providersErr.value
                        } else {
                            "用同一个账号在桌面版元问里配一个，这里就能选"
                        },
                        color = StudioColors.faint,
                        fontSize = 10.5.sp,
                        maxLines = 2,
                    )
                }
            },
            onClick = {
                // 只有出错时才把重试计数加一
                if (providersErr.value.isNotEmpty()) {
                    // This click never changes menuOpen, so the menu stays open. In the non-error
                    // case the click does nothing at all.
                    providersReload.value = providersReload.value + 1
                }
            },
        )
    }
    // 深度思考开关：开启时高亮并在右侧圆圈里画勾
    HorizontalDivider(
        thickness = 0.5.dp,
        color = StudioColors.line,
    )
    // The thinking state counts as enabled only when it is exactly "on". Any other value,
    // including an empty string, renders as off.
    DropdownMenuItem(
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "\u6df1\u5ea6\u601d\u8003",
                    color = if (thinking.value == "on") Color(0xFF5C56EC) else StudioColors.ink,
                    fontSize = 13.sp,
                )
                Text(
                    if (thinking.value == "on") {
                        "\u5df2\u5f00\u542f \u00b7 \u4ecd\u9650\u9884\u7b97"
                    } else {
                        "\u5df2\u5173\u95ed \u00b7 \u8dd1\u5f97\u66f4\u5feb"
                    },
                    color = StudioColors.faint,
                    fontSize = 10.5.sp,
                )
            }
        },
        onClick = {
            toggleThinking(container, ref, scope, menuOpen, thinking, activeBrain, providers, brainErr)
        },
        trailingIcon = {
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(
                        if (thinking.value == "on") {
                            // Fill and border share the same accent, so the enabled circle reads
                            // as a solid disc.
                            Color(0xFF5C56EC)
                        } else {
                            // When off, the fill is transparent and only the faint outline shows,
                            // leaving an empty ring.
                            Color.Transparent
                        },
                    )
                    .border(
                        1.5.dp,
                        if (thinking.value == "on") {
                            Color(0xFF5C56EC)
                        } else {
                            StudioColors.faint
                        },
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (thinking.value == "on") {
                    // The 3.5dp padding inside the 16dp box leaves a 9dp square canvas for the
                    // tick.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.5.dp),
                    ) {
                        // Points are fractions of the canvas, so the tick scales with it. On 9dp
                        // the points are (1.8, 4.68), (3.96, 6.84) and (7.38, 2.16) dp.
                        val path = Path().apply {
                            moveTo(size.width * 0.2f, size.height * 0.52f)
                            lineTo(size.width * 0.44f, size.height * 0.76f)
                            lineTo(size.width * 0.82f, size.height * 0.24f)
                        }
                        drawPath(
                            path,
                            color = Color.White,
                            style = Stroke(
                                width = 1.8.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
        },
    )
}
