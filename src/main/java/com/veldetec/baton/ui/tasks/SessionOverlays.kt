/*
 * Draws the overlay layers of a task session screen, each shown only while its state holds a
 * value: the "+" action sheet, a dialog for naming a new child task, a full-screen image preview,
 * a PDF reader and a text or Markdown reader. The caller owns the plus, pdf, text and image states
 * and both launchers. This code reads those states to decide what to show and clears them to close
 * a layer. Picking the split tile in the sheet closes the sheet and opens the dialog; its confirm
 * button marks the dialog busy and hands the dialog's state holders to splitGoalIntoChild on a
 * coroutine. PdfViewerDialog opens the file once per File, renders each page off the main thread
 * under a lock on the renderer, and closes the renderer when it leaves composition.
 */
package com.veldetec.baton.ui.tasks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.md.renderMarkdown
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.notes.MarkdownText
import com.veldetec.baton.ui.theme.StudioColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "+" 弹层（拍照 / 相册 / 拆子任务）+ 拍照/相册大图预览 + 新建子任务弹框。 */
@Composable
fun SessionOverlays(
    ref: AgentSessionRef,
    plusOpenState: MutableState<Boolean>,
    pdfViewerState: MutableState<Pair<String, File>?>,
    textViewerState: MutableState<Pair<String, String>?>,
    viewerState: MutableState<String>,
    cameraLauncher: ActivityResultLauncher<Intent>,
    galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>,
) {
    // This is the caller's own state object, not a copy, so setting it false here also closes the
    // sheet for the caller.
    val plusOpen = plusOpenState
    val container = StudioApp.container
    // The confirm button launches its coroutine in this scope, so that work is cancelled if this
    // composable leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // 新建子任务弹框
    val dialogOpen = remember { mutableStateOf(false) }
    // The cancel button does not clear this text, so reopening the dialog shows the last name
    // typed.
    val dialogName = remember { mutableStateOf("") }
    // This is set true before the coroutine starts. It blocks dismiss, cancel and a second confirm
    // while creation runs. Nothing shown here sets it back to false.
    val dialogBusy = remember { mutableStateOf(false) }

    // Tapping outside the dialog is ignored while busy, so the dialog cannot vanish with creation
    // still in flight.
    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { if (!dialogBusy.value) dialogOpen.value = false },
            // 定宽：窗口一帧里按不同宽度量弹窗时，输入框每量一回都换宽重排、写回排版结果、又催下一帧，界面永不空闲
            modifier = Modifier.width(320.dp),
            confirmButton = {
                TextButton(
                    onClick = {
                        dialogBusy.value = true
                        scope.launch {
                            // The state holders themselves are passed, not their values, so the
                            // called function can write the name, open flag and busy flag
                            // directly.
                            splitGoalIntoChild(container, ref, ctx, dialogName, dialogOpen, dialogBusy)
                        }
                    },
                    enabled = dialogName.value.isNotBlank() && !dialogBusy.value,
                ) { Text(if (dialogBusy.value) "创建中…" else "创建", color = StudioColors.ink) }
            },
            dismissButton = {
                TextButton(
                    onClick = { dialogOpen.value = false },
                    enabled = !dialogBusy.value,
                ) { Text("取消", color = StudioColors.muted) }
            },
            title = {
                Text("新建子任务 (L1 延伸)")
            },
            text = {
                Column {
                    Text(
                        "子任务挂在当前任务下，跑完自动汇报；依赖的兄弟子任务以后可在子任务页补设。",
                        color = StudioColors.muted,
                        fontSize = 12.sp,
                    )
                    // Confirm stays disabled until this text has a non-blank character, so a name
                    // of only spaces cannot be submitted.
                    OutlinedTextField(
                        value = dialogName.value,
                        onValueChange = { dialogName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("子任务名称") },
                        maxLines = 4,
                    )
                }
            },
        )
    }

    // "+" 操作弹层
    if (plusOpen.value) {
        // A tap on the dim backdrop closes the sheet without taking any action.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66111216))
                .clickable { plusOpen.value = false },
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(StudioColors.card)
                    .clickable(enabled = false) {}
                    .navigationBarsPadding()
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .background(StudioColors.line, RoundedCornerShape(2.dp)),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The sheet closes first. A fresh capture URI comes from the container and
                    // goes in EXTRA_OUTPUT, so the camera app writes the full-size photo to that
                    // URI. Any exception from launching, such as no activity able to handle the
                    // intent, is swallowed by runCatching, so the tap then does nothing.
                    PlusTile(Lc.camera, "拍照", Modifier.weight(1f)) {
                        plusOpen.value = false
                        val uri = container.camera.newCaptureUri()
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        runCatching { cameraLauncher.launch(intent) }
                    }
                    PlusTile(Lc.image, "从相册选", Modifier.weight(1f)) {
                        plusOpen.value = false
                        // Unlike the camera tile, this launch is not wrapped in runCatching.
                        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    PlusTile(Lc.list, "拆子任务", Modifier.weight(1f)) {
                        // The sheet is closed and the dialog opened in the same click, so the two
                        // are never on screen together.
                        plusOpen.value = false; dialogOpen.value = true
                    }
                }
            }
        }
    }

    // 拍照/相册大图预览（点半透明黑背景收）
    if (viewerState.value.isNotEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xF008090C))
                .clickable { viewerState.value = "" },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = viewerState.value, contentDescription = "图片预览",
                modifier = Modifier.fillMaxSize(),
            )
            // 右上角关闭
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color(0x24FFFFFF))
                    .clickable { viewerState.value = "" },
                contentAlignment = Alignment.Center,
            ) { Icon(Lc.x, "关闭预览", Modifier.size(16.dp), tint = Color.White) }
        }
    }

    // 文件阅读器：PDF → PdfViewerDialog，md → Markdown，文本 → 等宽
    pdfViewerState.value?.let { (name, file) ->
        PdfViewerDialog(name, file) { pdfViewerState.value = null }
    }

    // The pair is a display name and the full text content; setting the state to null closes the
    // reader.
    textViewerState.value?.let { (name, content) ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x8D111827))
                .clickable { textViewerState.value = null },
            contentAlignment = Alignment.Center,
        ) {
            // The card is capped at 560dp high and its body scrolls vertically, so long content
            // scrolls inside the card instead of growing past the screen.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .heightIn(max = 560.dp)
                    .clickable(enabled = false) {},
                shape = RoundedCornerShape(14.dp), color = Color.White,
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Long names stay on one line and end in an ellipsis, so the close button
                        // keeps its place.
                        Text(name, color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Box(
                            modifier = Modifier.size(28.dp).clip(CircleShape).background(Color(0xFFF3F4F6)).clickable { textViewerState.value = null },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Lc.x, "关闭预览", Modifier.size(14.dp), tint = Color(0xFF6B7280)) }
                    }
                    HorizontalDivider(color = Color(0xFFECEEF1))
                    // Only the results "md" and "markdown" from artiExtOf get Markdown rendering.
                    // Every other name, including one with no extension, shows the raw content in
                    // a monospace font.
                    if (artiExtOf(name) == "md" || artiExtOf(name) == "markdown") {
                        // Markdown 渲染
                        MarkdownText(
                            renderMarkdown(content),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .verticalScroll(rememberScrollState()),
                        )
                    } else {
                        // 纯文本 / 代码
                        Text(
                            content,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                                .verticalScroll(rememberScrollState()),
                            color = Color(0xFF1F2937),
                            fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/** 应用内看 PDF：PdfRenderer 逐页渲染成位图，竖向滚动；打不开时给一行提示。 */
@Composable
fun PdfViewerDialog(name: String, file: File, onClose: () -> Unit) {
    // Keyed on the File, so the renderer is opened once per file and not on every recomposition.
    // If opening the descriptor or building the renderer throws, the result is null.
    val renderer = remember(file) {
        runCatching {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the PdfRenderer constructor fails, the descriptor it never took over is closed
            // here. getOrThrow then rethrows the error, and the outer runCatching turns it into
            // null.
            runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()
        }.getOrNull()
    }
    DisposableEffect(renderer) {
        // The renderer is closed inside the same lock the page renders take, so it is never closed
        // while a page is being drawn on the IO thread.
        onDispose { renderer?.let { r -> synchronized(r) { r.close() } } }
    }
    // This is 0 both when the file could not be opened and when the PDF has no pages.
    val pageCount = renderer?.pageCount ?: 0
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color(0xFFF3F4F6))) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(Color(0xFFF3F4F6)).clickable { onClose() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Lc.x, "关闭预览", Modifier.size(14.dp), tint = Color(0xFF6B7280)) }
            }
            // In both zero-page cases the list below has no items, so this line is all the reader
            // shows under the header.
            if (pageCount == 0) Text("这个 PDF 打不开", color = StudioColors.muted, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed on renderer and page index, so each page renders once per renderer and
                // starts as null until its bitmap is ready.
                items(pageCount) { i ->
                    val page = produceState<Bitmap?>(null, renderer, i) {
                        val r = renderer ?: return@produceState
                        // Rendering runs on the IO dispatcher so large pages do not stall the UI
                        // thread, and the result is assigned back once it is done.
                        value = withContext(Dispatchers.IO) {
                            runCatching {
                                // PdfRenderer allows only one open page at a time. Pages requested
                                // by several visible items at once must therefore take turns on
                                // this lock.
                                synchronized(r) {
                                    // use closes the page after rendering, which frees the
                                    // renderer for the next page. The bitmap is twice the page
                                    // size in each axis. For example, a 612×792 page gives a
                                    // 1224×1584 ARGB_8888 bitmap of about 7.8 MB.
                                    r.openPage(i).use { p ->
                                        Bitmap.createBitmap(p.width * 2, p.height * 2, Bitmap.Config.ARGB_8888).also { b ->
                                            b.eraseColor(android.graphics.Color.WHITE)
                                            // The bitmap is filled white first, so areas the page
                                            // does not paint show as white and not transparent.
                                            p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                        }
                                    }
                                }
                            }.getOrNull()
                        }
                    }
                    val b = page.value
                    if (b != null) {
                        Image(b.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().padding(8.dp).background(Color.White))
                    } else {
                        // The placeholder takes the full viewport height while its page loads. A
                        // zero-height placeholder would let every page fit on screen at once, so
                        // all pages would start rendering together.
                        Box(Modifier.fillMaxWidth().fillParentMaxHeight())
                    }
                }
            }
        }
    }
}
