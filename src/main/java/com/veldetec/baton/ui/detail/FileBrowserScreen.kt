/*
 * Browses a folder tree on either a computer share or the cloud disk through one JSON operation
 * call, fsOp, which picks the endpoint and adds the path, plus the device and share name for a
 * computer share. The current folder is kept as path segments and changes only after load lists it
 * successfully, so a failed navigation leaves the previous folder shown with an error. Image view,
 * editor, preview, name form and trash each have their own state slot, and back closes them in a
 * fixed order before moving up a folder. Write operations go through runOp, which shows a busy
 * label and runs a follow-up on success.
 */
package com.veldetec.baton.ui.detail

import android.graphics.BitmapFactory
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.staffd.FsEntry
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.ui.FsIcons
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.FsBrowseRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ActionBtn
import com.veldetec.baton.ui.components.BleedRow
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.StudioTextArea
import com.veldetec.baton.ui.components.StudioTextField
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 文件夹浏览：电脑共享（homenode/fs）或云盘（clouddisk/fs）。
 * 列目录、预览文本/图片、改文本（带 expect_mtime）、删进回收站、回收站彻底删除、上传、新建文件夹/改名、「在这干活」。
 */
@Composable
fun FileBrowserScreen(ref: FsBrowseRef) {
    val c = StudioApp.container
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Destructures the reference into the share, the device name and the cloud-disk switch that
    // fsOp uses to choose an endpoint.
    val (share, device, cloudDisk) = ref
    // The path from the share root. An empty list means the root.
    val segments = remember { mutableStateOf<List<String>>(emptyList()) }
    // Null until the first list arrives. Until then the listing shows the opening hint.
    val entries = remember { mutableStateOf<List<FsEntry>?>(null) }
    val total = remember { mutableStateOf<Int?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    // An empty string means idle. Any other value is the running action's label and blocks save
    // and "work here".
    val busy = remember { mutableStateOf("") }
    val opMsg = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<PreviewState?>(null) }
    val viewing = remember { mutableStateOf<ViewingImage?>(null) }
    val edit = remember { mutableStateOf<EditState?>(null) }
    val form = remember { mutableStateOf<NameForm?>(null) }
    val trashRows = remember { mutableStateOf<List<TrashRow>?>(null) }

    // Defaults to the current folder, so after a write it refreshes what is shown.
    fun reload(path: List<String> = segments.value) =
        load(scope, loading, loadErr, cloudDisk, device, share, c, total, entries, segments, path)
    // Keyed on the reference, so opening another share lists its root. segments is replaced only
    // once that list succeeds.
    LaunchedEffect(ref) { reload(emptyList()) }

    /** 点文件：图片看大图，其余出预览（文本可改） */
    fun open(e: FsEntry) {
        // Entering a folder asks load for the longer path. segments gains the name only if the
        // listing works.
        if (e.dir) { reload(segments.value + e.name); return }
        scope.launch {
            busy.value = "打开"; opMsg.value = ""
            try {
                // The read result's kind decides between the image viewer and the preview sheet.
                val r = fsOp(cloudDisk, device, share, c, "read", rel(segments, e.name), emptyMap())
                val kind = FsParsers.str(r, "kind").orEmpty()
                if (kind == "image") {
                    val bytes = fileBrowserEntryBytes(r)
                    // decodeByteArray returns null for data it cannot decode. The thrown message
                    // then ends up in opMsg.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw Exception("这张图打不开")
                    viewing.value = ViewingImage(e.name, bmp.asImageBitmap())
                } else preview.value = PreviewState(e.name, kind, FsParsers.str(r, "text"), FsParsers.str(r, "encoding"),
                    FsParsers.str(r, "mime"), FsParsers.str(r, "b64"), FsParsers.long(r, "size"), FsParsers.long(r, "mtime"))
            } catch (ex: Exception) {
                // Any failure, including an undecodable image, is reported in opMsg.
                opMsg.value = ex.message ?: "打不开"
            } finally { busy.value = "" }
        }
    }

    // 上传：系统选文件 → base64（≤20MB）→ write 到当前目录
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            try {
                // Only the base64 half of readFileContent's result is used. The file name comes
                // from the document's display name.
                val name = queryDisplayName(ctx, uri)
                val (b64, _) = withContext(Dispatchers.IO) { readFileContent(ctx, uri) }
                // The upload is written under the current folder, and the listing reloads only on
                // success.
                runOp(scope, busy, opMsg, cloudDisk, device, share, c, "上传", "write", rel(segments, name),
                    mapOf("b64" to JsonPrimitive(b64))) { reload() }
            } catch (e: Exception) { opMsg.value = e.message ?: "没传上" }
        }
    }

    BackHandler {
        // Closes the innermost layer first: image, editor, preview, name form, then trash. Only
        // after that does back move up a folder or leave the browser.
        when {
            viewing.value != null -> viewing.value = null
            edit.value != null -> edit.value = null
            preview.value != null -> preview.value = null
            form.value != null -> form.value = null
            trashRows.value != null -> trashRows.value = null
            // Moving up goes through load, so a failed listing keeps the current folder.
            segments.value.isNotEmpty() -> reload(segments.value.dropLast(1))
            else -> Shell.fsBrowser.value = null
        }
    }

    val ed = edit.value
    val img = viewing.value
    // The image viewer replaces the whole screen. The early return skips the header, the list and
    // every sheet.
    if (img != null) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewing.value = null }, contentAlignment = Alignment.Center) {
            Image(img.bitmap, img.name, Modifier.fillMaxSize())
        }
        return
    }
    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        val trash = trashRows.value
        // The title follows the same priority: the edited file's name, then "回收站", then the
        // current folder, then the share name at the root.
        val title = when {
            ed != null -> ed.name
            trash != null -> "回收站"
            else -> segments.value.lastOrNull() ?: share.name
        }
        Box(Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 4.dp, vertical = 5.dp)) {
            IconButton(Lc.chevronLeft, Modifier.align(Alignment.CenterStart), iconSize = 22.dp, contentDescription = "返回", tint = StudioColors.ink) {
                when {
                    ed != null -> edit.value = null
                    trash != null -> trashRows.value = null
                    segments.value.isNotEmpty() -> reload(segments.value.dropLast(1))
                    else -> Shell.fsBrowser.value = null
                }
            }
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink, maxLines = 1, modifier = Modifier.align(Alignment.Center))
            if (ed != null) HeaderAction("保存", Modifier.align(Alignment.CenterEnd)) {
                // Ignored while another action runs. The folder reloads after saveEdit returns,
                // whatever its outcome.
                if (busy.value.isEmpty()) scope.launch {
                    busy.value = "保存"
                    saveEdit(ed, ed.text, segments, cloudDisk, device, share, c, edit, opMsg, busy)
                    reload()
                }
            } else if (trash == null) HeaderAction("在这干活", Modifier.align(Alignment.CenterEnd)) {
                // Guarded the same way, and passed the current segments and the share name.
                if (busy.value.isEmpty()) scope.launch { openFileBrowserProject(c, cloudDisk, device, share, busy, opMsg, segments, share.name) }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
        // The toolbar appears only in plain listing mode, not in the editor or the trash.
        if (ed == null && trash == null) Row(Modifier.fillMaxWidth().background(StudioColors.card).padding(horizontal = StudioLayout.gutter, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            LinkAction("上传") { picker.launch(arrayOf("*/*")) }
            LinkAction("新建文件夹") { form.value = NameForm("mkdir", "", null) }
            LinkAction("回收站") {
                scope.launch {
                    // Lists the trash with an empty path. A non-null result switches the body to
                    // trash mode.
                    try { trashRows.value = FsParsers.trashRows(fsOp(cloudDisk, device, share, c, "trash_list", "", emptyMap())) }
                    catch (e: Exception) { opMsg.value = e.message ?: "回收站打不开" }
                }
            }
        }
        // A running action's label takes priority over the last result, for example "正在保存…".
        val status = if (busy.value.isNotEmpty()) "正在${busy.value}…" else opMsg.value
        if (status.isNotEmpty()) Text(status, fontSize = 13.sp, color = StudioColors.muted,
            modifier = Modifier.padding(horizontal = StudioLayout.gutter, vertical = 8.dp))

        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding()) {
            when {
                // Each keystroke copies the edit state with the new text, keeping the name,
                // encoding and mtime.
                ed != null -> StudioTextArea(ed.text, { edit.value = ed.copy(text = it) }, Modifier.fillMaxWidth().padding(StudioLayout.gutter), lines = 12)
                trash != null -> BleedSection {
                    if (trash.isEmpty()) HintText("回收站是空的", Modifier.padding(StudioLayout.gutter))
                    trash.forEachIndexed { i, t ->
                        if (i > 0) InsetDivider()
                        BleedRow {
                            Column(Modifier.weight(1f)) {
                                Text(t.name, fontSize = 15.sp, color = StudioColors.ink)
                                // Shows where the item lived before it was deleted, relative to
                                // the share root.
                                Text("原位置 /${t.orig}", fontSize = 12.sp, color = StudioColors.muted)
                            }
                            ActionBtn("彻底删除", primary = false, danger = true) {
                                scope.launch { confirmTrashPurge(t, scope, busy, opMsg, cloudDisk, device, share, c, trashRows) }
                            }
                        }
                    }
                }
                else -> {
                    // Breadcrumb plus count. For share "Docs", segments ["a","b"] and total 12, it
                    // reads "Docs / a / b（12 项）".
                    Text(listOf(share.name).plus(segments.value).joinToString(" / ") + (total.value?.let { "（$it 项）" } ?: ""),
                        fontSize = 12.sp, color = StudioColors.muted, modifier = Modifier.padding(horizontal = StudioLayout.gutter, vertical = 6.dp))
                    loadErr.value?.let { Text(it, fontSize = 13.sp, color = StudioColors.warn, modifier = Modifier.padding(horizontal = StudioLayout.gutter)) }
                    val list = entries.value
                    // While a folder loads, an already non-empty old list stays visible. Only an
                    // empty or missing list shows the loading hint.
                    if (list == null || (loading.value && list.isEmpty())) HintText("正在打开…", Modifier.padding(StudioLayout.gutter))
                    else if (list.isEmpty()) HintText("这个文件夹是空的", Modifier.padding(StudioLayout.gutter))
                    else BleedSection {
                        list.forEachIndexed { i, e ->
                            if (i > 0) InsetDivider()
                            BleedRow(onClick = { open(e) }) {
                                Icon(FsIcons.forEntry(e.name, e.dir), null, Modifier.size(26.dp), tint = Color.Unspecified)
                                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                    Text(e.name, fontSize = 15.sp, color = StudioColors.ink, maxLines = 1)
                                    // Sizes are shown for files only.
                                    if (!e.dir) Text(Formatter.formatShortFileSize(ctx, e.size), fontSize = 12.sp, color = StudioColors.muted)
                                }
                                IconButton(Lc.squarePen, iconSize = 17.dp, tint = StudioColors.muted, contentDescription = "改名「${e.name}」") {
                                    // The rename form starts with the old name as its text and
                                    // keeps it as the target.
                                    form.value = NameForm("rename", e.name, e.name)
                                }
                                IconButton(Lc.trash, iconSize = 17.dp, tint = StudioColors.muted, contentDescription = "删除「${e.name}」") {
                                    // Deletion goes through confirmDelete, which receives the
                                    // listing state so it can refresh it.
                                    scope.launch { confirmDelete(e, cloudDisk, segments, scope, loading, loadErr, device, share, c, total, entries, busy, opMsg) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    preview.value?.let { p ->
        Sheet(p.name, onClose = { preview.value = null }) {
            // A file without text shows its MIME type, or its kind when that is missing, plus its
            // formatted size.
            Text(p.text ?: "这种文件（${p.mime ?: p.kind}，${Formatter.formatShortFileSize(ctx, p.size)}）这里看不了",
                fontSize = 13.sp, color = StudioColors.ink, lineHeight = 20.sp)
            // Only text files can be edited. The encoding defaults to utf-8, and the read mtime is
            // carried into the editor for the save.
            if (p.kind == "text") ActionBtn("编辑", Modifier.fillMaxWidth()) {
                edit.value = EditState(p.name, p.text.orEmpty(), p.encoding ?: "utf-8", p.mtime); preview.value = null
            }
        }
    }
    form.value?.let { f ->
        var name by remember(f) { mutableStateOf(f.initial) }
        Sheet(if (f.mode == "mkdir") "新建文件夹" else "改名", onClose = { form.value = null }) {
            StudioTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "名字")
            // A blank name disables the button. The name is trimmed before it is sent.
            ActionBtn("确定", Modifier.fillMaxWidth(), enabled = name.isNotBlank()) {
                // The sheet closes before the operation starts. A null target means the form was
                // opened as new folder.
                form.value = null
                if (f.target == null) runOp(scope, busy, opMsg, cloudDisk, device, share, c, "新建文件夹", "mkdir", rel(segments, name.trim())) { reload() }
                else runOp(scope, busy, opMsg, cloudDisk, device, share, c, "改名", "rename", rel(segments, f.target),
                    mapOf("new_name" to JsonPrimitive(name.trim()))) { reload() }
            }
        }
    }
}

/** 底部浮层：标题 + 关闭 + 内容；点空白处关闭 */
@Composable
private fun Sheet(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The dimmed backdrop closes the sheet when tapped.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The panel's empty clickable consumes taps, so touches inside it do not reach the
        // backdrop and close the sheet.
        Column(Modifier.fillMaxWidth().background(StudioColors.card).clickable(remember { MutableInteractionSource() }, null) {}.navigationBarsPadding()
            .padding(StudioLayout.gutter).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = StudioColors.ink, modifier = Modifier.weight(1f))
                IconButton(Lc.x, contentDescription = "关闭", onClick = onClose)
            }
            content()
        }
    }
}

/** 一次文件操作：云盘走 clouddisk/fs，电脑共享走 homenode/fs（带上设备与共享名）。 */
internal suspend fun fsOp(
    cloudDisk: Boolean, device: String, share: FsShare, c: AppContainer,
    op: String, path: String, args: Map<String, JsonElement>,
): JsonObject {
    // path is put first and args added after, so a "path" key in args would replace it.
    val all = mapOf("path" to JsonPrimitive(path)) + args
    // The cloud disk receives only the path and args. A computer share also gets its device and
    // share name.
    return if (cloudDisk) c.stafd.cloudDiskFs(op, all)
    else c.stafd.homenodeFs(op, mapOf("device" to JsonPrimitive(device), "share" to JsonPrimitive(share.name)) + all)
}

/** 当前目录下某项的相对路径 */
internal fun rel(segments: MutableState<List<String>>, name: String): String = (segments.value + name).joinToString("/")

/** 列出 path 这一层；成功才换到这一层。 */
internal fun load(
    scope: CoroutineScope, loading: MutableState<Boolean>, loadErr: MutableState<String?>,
    cloudDisk: Boolean, device: String, share: FsShare, c: AppContainer,
    total: MutableState<Int?>, entries: MutableState<List<FsEntry>?>, segments: MutableState<List<String>>, path: List<String>,
) {
    // Launched, not awaited, so callers return at once and watch loading.
    scope.launch {
        loading.value = true; loadErr.value = null
        try {
            val r = fsOp(cloudDisk, device, share, c, "list", path.joinToString("/"), emptyMap())
            // segments is set last, so the path changes only when both the listing and the count
            // parse.
            entries.value = FsParsers.entries(r); total.value = FsParsers.int(r, "total"); segments.value = path
        } catch (e: Exception) {
            loadErr.value = e.message ?: "打不开这个文件夹"
        } finally { loading.value = false }
    }
}

/** 跑一次写操作：期间 busy 显示 label，成功后 after（通常重载），失败把原因放进 opMsg。 */
internal fun runOp(
    scope: CoroutineScope, busy: MutableState<String>, opMsg: MutableState<String>,
    cloudDisk: Boolean, device: String, share: FsShare, c: AppContainer,
    label: String, op: String, path: String, args: Map<String, JsonElement> = emptyMap(), after: () -> Unit,
) {
    // after runs inside the try, so an exception it throws is reported as the operation failing.
    scope.launch {
        busy.value = label; opMsg.value = ""
        try {
            fsOp(cloudDisk, device, share, c, op, path, args)
            // The success text is set before after runs.
            opMsg.value = "已$label"
            after()
        } catch (e: Exception) {
            opMsg.value = e.message ?: "${label}没成"
        } finally { busy.value = "" }
    }
}

/** 回收站里彻底删掉一项，成功后从列表拿掉。 */
internal fun trashPurge(
    scope: CoroutineScope, busy: MutableState<String>, opMsg: MutableState<String>,
    cloudDisk: Boolean, device: String, share: FsShare, c: AppContainer,
    trashRows: MutableState<List<TrashRow>?>, t: TrashRow,
) = runOp(scope, busy, opMsg, cloudDisk, device, share, c, "彻底删除", "trash_purge", "", mapOf("id" to JsonPrimitive(t.id))) {
    // The purged row is removed locally without relisting the trash. minus drops the first equal
    // row.
    trashRows.value = trashRows.value?.minus(t)
}
