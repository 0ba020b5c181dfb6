package com.veldetec.baton.ui.chat

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.components.openSheetShuttingIme
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.ThinkingMenuItem(
    repository: ChatRepository,
    isThinking: State<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    // Clicking flips repository.thinking and closes the menu. The colours and subtitle read
    // isThinking, so they change only when that state reflects the new value.
    DropdownMenuItem(
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "深度思考",
                    color = if (isThinking.value) Color(0xFF5C56EC) else StudioColors.ink,
                    fontSize = 13.sp,
                )
                Text(
                    text = if (isThinking.value) "已开启 · 仍限预算" else "已关闭 · 跑得更快",
                    color = StudioColors.faint,
                    fontSize = 10.5.sp,
                )
            }
        },
        onClick = {
            repository.thinking.value = !repository.thinking.value
            menuOpen.value = false
        },
        trailingIcon = {
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (isThinking.value) Color(0xFF5C56EC) else Color.Transparent)
                    .border(
                        width = 1.5.dp,
                        color = if (isThinking.value) Color(0xFF5C56EC) else StudioColors.faint,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (isThinking.value) {
                    Canvas(modifier = Modifier.fillMaxSize().padding(3.5.dp)) {
                        // Points are fractions of the canvas, so the tick scales with it. The 16dp
                        // box minus 3.5dp padding on each side leaves 9dp, so the stroke runs
                        // (1.8, 4.68) → (3.96, 6.84) → (7.38, 2.16) in dp.
                        val mark = Path().apply {
                            moveTo(size.width * 0.20f, size.height * 0.52f)
                            lineTo(size.width * 0.44f, size.height * 0.76f)
                            lineTo(size.width * 0.82f, size.height * 0.24f)
                        }
                        drawPath(
                            path = mark,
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

private fun openImeSheet(view: View, fm: FocusManager, scope: CoroutineScope, attachOpen: MutableState<Boolean>) {
    // The attach sheet is opened inside the callback handed to openSheetShuttingIme, not directly
    // here.
    openSheetShuttingIme(view, fm, scope) {
        setAttachOpen(attachOpen, true)
    }
}

private fun sendMessage(repository: ChatRepository, input: State<String>) {
    // The trimmed text is sent before the field is cleared. Reversing these lines would send an
    // empty string.
    repository.send(input.value.trim())
    repository.input.value = ""
}

private fun stopStreaming(repository: ChatRepository, busy: MutableState<Boolean>) {
    // Busy is raised before stopChat is called, so the UI already shows busy while the stop is in
    // progress.
    setBusy(busy, true)
    repository.stopChat()
}

private fun onSessionSelected(
    scope: CoroutineScope,
    repository: ChatRepository,
    meta: ChatRepository.SessionMeta,
) {
    // Loading runs in the given scope, so this returns before the session is loaded.
    scope.launch { repository.switchSession(meta.id) }
}

private fun onCameraClick(
    container: AppContainer,
    scope: RowScope,
    attachOpen: MutableState<Boolean>,
    takePicture: ManagedActivityResultLauncher<Intent, *>,
) {
    // The attach sheet closes before the camera is launched.
    setAttachOpen(attachOpen, false)
    val uri = container.camera.newCaptureUri()
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        // The camera writes the full image to this URI.
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
    }
    // 启动失败时忽略
    runCatching { takePicture.launch(intent) }
}

private fun onGalleryClick(
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    attachOpen: MutableState<Boolean>,
) {
    setAttachOpen(attachOpen, false)
    // ImageOnly limits the picker to images.
    pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
