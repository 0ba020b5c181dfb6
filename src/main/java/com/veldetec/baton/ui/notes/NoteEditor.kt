/*
 * Edits one note and keeps the notes repository in step. Title and content live in local state
 * keyed by the note id, and every change is also written through save, which applies it to the
 * repository's latest copy of the row. The screen switches between the edit fields, a Markdown
 * preview and NoteHistory, using flags the caller holds so they persist. VoiceBar records while
 * pressed, transcribes the WAV and appends the text to the content. Its status message and the job
 * behind it live in two caller-owned slots; voiceFlash and the transcription coroutine both cancel
 * the job already in the slot before replacing it.
 */
package com.veldetec.baton.ui.notes

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.NoteVersion
import com.veldetec.baton.core.cloud.NoteVersionMeta
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.md.renderMarkdown
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.NoteRow
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.BleedRow
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.awaitEachGestureHold
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 笔记编辑器：标题、正文改一下就存（800ms 后推送）；编辑/预览、历史、复制、置顶/私密/删除；按住说话记进正文。 */
@Composable
internal fun NoteEditor(
    c: AppContainer,
    row: NoteRow,
    previewing: MutableState<Boolean>,
    freshOpen: MutableState<Boolean>,
    histOpen: MutableState<Boolean>,
    voiceMsg: MutableState<String?>,
    voiceMsgJob: MutableState<Job?>,
    onClose: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) }
    // Keyed on copied.value, so the effect restarts each time the flag flips. The label returns to
    // its normal text only through resetCopiedAfterDelay.
    LaunchedEffect(copied.value) { resetCopiedAfterDelay(copied) }
    // Keyed on row.id: opening another note reseeds both fields from that row. Repository updates
    // to the same note do not overwrite what is being typed.
    var title by remember(row.id) { mutableStateOf(row.title) }
    var content by remember(row.id) { mutableStateOf(row.content) }
    // 以仓库里的最新行为底改一处，打脏、延后推送
    fun save(change: (NoteRow) -> NoteRow) {
        // Looks the row up again instead of using the parameter, so changing one field keeps
        // whatever the repository now holds for the others, such as a pin toggled after this
        // editor was composed. If the note is no longer in the list, nothing is written.
        c.notes.notes.value.find { it.id == row.id }?.let { c.notes.touchNote(change(it)) }
    }

    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        // The title is empty unless history is shown. Back first leaves history and only then
        // closes the editor.
        NotesBar(if (histOpen.value) "历史版本" else "", { if (histOpen.value) histOpen.value = false else onClose() }) {
            if (!histOpen.value) {
                HeaderAction(if (previewing.value) "编辑" else "预览") { previewing.value = !previewing.value }
                HeaderAction("历史") { histOpen.value = true }
                HeaderAction(if (copied.value) "已复制" else "复制") {
                    // Copies the local content, which may be ahead of the repository row.
                    clipboard.setText(AnnotatedString(content))
                    copied.value = true
                }
            }
        }
        if (histOpen.value) {
            // On revert, the local fields take the reverted row's title and content. The id-keyed
            // state would otherwise keep showing the old text, because the id does not change.
            // History then closes.
            NoteHistory(c, row.id) { r -> title = r.title; content = r.content; histOpen.value = false }
            // While history is shown, nothing below it is composed.
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // row is the repository's current copy passed in by the caller, so the time and the
            // unsynced marker follow its updates while editing.
            HintText(itemTime(row.client_updated_at) + if (row.dirty) " · 未同步" else "", Modifier.weight(1f), size = 12, maxLines = 1)
            // The labels read row, and both toggles go through save, so each flips the
            // repository's current value rather than the one in the label.
            LinkAction(if (row.pinned) "取消置顶" else "置顶", Modifier.padding(start = 12.dp)) { save { it.copy(pinned = !it.pinned) } }
            LinkAction(if (row.private) "取消私密" else "设为私密", Modifier.padding(start = 12.dp)) { save { it.copy(private = !it.private) } }
            // 删除在应用作用域里推，关掉编辑器也不会打断
            LinkAction("删除", Modifier.padding(start = 12.dp)) { c.scope.launch { c.notes.removeLocalNote(row.id) }; onClose() }
        }
        if (previewing.value) {
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = StudioLayout.gutter, vertical = 8.dp)) {
                // The preview uses the local title and content, so it shows the latest typing. A
                // blank title shows the placeholder. The content is reparsed on every
                // recomposition.
                Text(title.ifBlank { "无标题" }, color = StudioColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                MarkdownText(renderMarkdown(content), Modifier.fillMaxWidth())
            }
        } else {
            val focus = remember { FocusRequester() }
            // freshOpen is consumed here, so focus is requested only once per open. Switching from
            // preview to edit later runs the effect again, but the flag is already false.
            LaunchedEffect(row.id) { if (freshOpen.value) { freshOpen.value = false; focus.requestFocus() } }
            // Each keystroke updates local state first, which keeps the field responsive, and then
            // writes through save.
            NoteField(title, { title = it; save { r -> r.copy(title = it) } }, "标题", 20.sp, FontWeight.Bold, Modifier)
            NoteField(content, { content = it; save { r -> r.copy(content = it) } }, "写点什么…支持 Markdown", 15.5.sp, null,
                Modifier.weight(1f).focusRequester(focus))
            VoiceBar(c, voiceMsg, voiceMsgJob) { t ->
                content = if (content.isBlank()) t else content.trimEnd() + "\n" + t
                // Saves the content that was just updated on the previous line.
                save { r -> r.copy(content = content) }
            }
        }
    }
}

/**
 * A borderless text field with a hint overlay. It takes the full width with the screen gutter, and
 * its line height is 1.6 times the size, matching the rendered Markdown.
 */
@Composable
private fun NoteField(value: String, onChange: (String) -> Unit, hint: String, size: TextUnit, weight: FontWeight?, modifier: Modifier) {
    BasicTextField(value, onChange, modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 6.dp),
        textStyle = TextStyle(color = StudioColors.ink, fontSize = size, fontWeight = weight, lineHeight = size * 1.6f),
        cursorBrush = SolidColor(StudioColors.accent),
        decorationBox = { inner ->
            Box {
                // The hint is drawn only while the value is empty, under the inner field, in the
                // same size and weight.
                if (value.isEmpty()) Text(hint, color = StudioColors.faint, fontSize = size, fontWeight = weight)
                inner()
            }
        })
}

/** 按住说话：松手后转写，文字接到正文末尾；轻点只给提示。 */
@Composable
private fun VoiceBar(c: AppContainer, voiceMsg: MutableState<String?>, voiceMsgJob: MutableState<Job?>, onText: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val phase by c.voice.phase.collectAsState()
    // The permission result is ignored. After a grant, the user has to press again to start
    // recording.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // pointerInput(Unit) below never restarts, so its lambdas would keep the first onText and the
    // content it captured. Reading through this state always calls the latest callback.
    val onTextNow by rememberUpdatedState(onText)
    val recording = phase == VoiceRecorder.Phase.Recording
    Box(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 8.dp).clip(RoundedCornerShape(24.dp))
        .background(if (recording) StudioColors.accentSoft else StudioColors.card).heightIn(min = 46.dp)
        .pointerInput(Unit) {
            // awaitEachGestureHold receives 250 ms, a check that the recorder is idle, and then
            // three handlers in order: start recording or request the microphone permission, show
            // the press-and-hold hint, and stop and transcribe.
            awaitEachGestureHold(250L, { c.voice.phase.value == VoiceRecorder.Phase.Idle },
                {
                    // Recording starts only when the permission is already granted.
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) c.voice.start()
                    else mic.launch(Manifest.permission.RECORD_AUDIO)
                },
                { voiceFlash(scope, voiceMsgJob, voiceMsg, "按住说话，松手记进笔记") },
                {
                    // Acts only if a recording is still running. Any pending message job is
                    // cancelled, and this coroutine takes its place in voiceMsgJob, so
                    // teardownVoice can cancel a transcription in flight.
                    if (c.voice.phase.value == VoiceRecorder.Phase.Recording) { voiceMsgJob.value?.cancel(); voiceMsgJob.value = scope.launch {
                        // If stop returns no WAV, the job ends with a short flash instead of
                        // transcribing.
                        val wav = c.voice.stop() ?: return@launch voiceFlash(scope, voiceMsgJob, voiceMsg, "没录到声音")
                        voiceMsg.value = "转写中…"
                        try {
                            // The status is cleared before the result is used, and a blank
                            // transcription adds nothing to the note.
                            val t = c.stafd.transcribeWav(wav)
                            voiceMsg.value = null
                            if (t.isNotBlank()) onTextNow(t)
                        } catch (e: Exception) {
                            // A failed transcription shows the exception's message, or a fallback
                            // when the message is null.
                            voiceFlash(scope, voiceMsgJob, voiceMsg, e.message ?: "转写没成")
                        }
                    } }
                })
        }, contentAlignment = Alignment.Center) {
        Text(voiceMsg.value ?: if (recording) "正在听，松手记进笔记" else "按住说话",
            color = if (recording) StudioColors.accentDeep else StudioColors.muted, fontSize = 15.sp)
    }
}

/**
 * Shows msg for 1800 ms. The job already in the slot is cancelled first, so an older pending clear
 * cannot wipe this message early; a later flash replaces this one's clear in the same way.
 */
private fun voiceFlash(scope: CoroutineScope, jobSlot: MutableState<Job?>, msgSlot: MutableState<String?>, msg: String) {
    msgSlot.value = msg
    jobSlot.value?.cancel()
    jobSlot.value = scope.launch { delay(1800); msgSlot.value = null }
}

/** 版本历史：列出旧版本，点开看内容，可恢复到那一版。 */
@Composable
private fun NoteHistory(c: AppContainer, id: String, onReverted: (NoteRow) -> Unit) {
    val scope = rememberCoroutineScope()
    // null means the list is still loading; an empty list means the note has no versions.
    var versions by remember { mutableStateOf<List<NoteVersionMeta>?>(null) }
    var picked by remember { mutableStateOf<NoteVersion?>(null) }
    // Empty means no error. It is set by any failed load or revert and stays until history is
    // left.
    var err by remember { mutableStateOf("") }
    // Fetched once per note id when history opens.
    LaunchedEffect(id) {
        try { versions = c.notes.fetchNoteVersions(id) } catch (e: Exception) { err = e.message ?: "历史拉取没成" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (err.isNotEmpty()) ErrorBar(err, Modifier.padding(horizontal = StudioLayout.gutter))
        // Copied into locals so the when branches can smart-cast the delegated state.
        val v = picked
        val list = versions
        // A picked version takes priority over the list. Going back to the list just clears
        // picked, without fetching again. Tapping a row in the list fetches that full version; on
        // failure only err changes.
        when {
            v != null -> Column(Modifier.padding(horizontal = StudioLayout.gutter)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HintText(itemTime(v.created_at) + " 的版本", Modifier.weight(1f))
                    LinkAction("返回列表", Modifier.padding(end = 12.dp)) { picked = null }
                    LinkAction("恢复到这个版本") {
                        scope.launch {
                            try {
                                // After the revert, the repository's row is read back and handed
                                // to the editor. If the row cannot be found, the callback is
                                // skipped and history stays open.
                                c.notes.revertNoteToVersion(id, v.id)
                                c.notes.notes.value.find { it.id == id }?.let(onReverted)
                            } catch (e: Exception) { err = e.message ?: "恢复没成" }
                        }
                    }
                }
                Text(v.title.ifBlank { "无标题" }, color = StudioColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
                MarkdownText(renderMarkdown(v.content), Modifier.fillMaxWidth())
            }
            list == null -> HintText("历史拉取中…", Modifier.padding(horizontal = StudioLayout.gutter))
            list.isEmpty() -> HintText("还没有历史版本：改过的内容推上去之后，旧的会留在这里。", Modifier.padding(horizontal = StudioLayout.gutter))
            else -> list.forEach { m ->
                BleedRow(onClick = {
                    scope.launch { try { picked = c.notes.fetchNoteVersion(id, m.id) } catch (e: Exception) { err = e.message ?: "版本拉取没成" } }
                }) {
                    Column(Modifier.weight(1f)) {
                        Text(m.title.ifBlank { "无标题" }, color = StudioColors.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                        // Shows the version's time and its size.
                        HintText("${itemTime(m.created_at)} · ${m.size} 字", size = 12)
                    }
                    Icon(Lc.chevronRight, null, Modifier.size(18.dp), tint = StudioColors.muted)
                }
                InsetDivider()
            }
        }
    }
}
