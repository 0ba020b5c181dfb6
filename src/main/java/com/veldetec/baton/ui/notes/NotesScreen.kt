/*
 * Drives the notes tab. NotesScreen owns all the UI state for the tab and shows one of three
 * views: the editor for the open note, the trash, or the sorted note list. openNoteRow, called by
 * open, resets voice state, history, the private unlock and the preview mode together before a
 * note is shown; closing tears down voice work through teardownVoice. Private notes are gated by
 * PinGate until privUnlocked is set, and doPinUnlock checks a PIN against the app lock. List rows
 * and trash rows share NoteCard for layout. Trash action failures are written to the repository's
 * trashError flow, which NotesTrash displays.
 */
package com.veldetec.baton.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudNote
import com.veldetec.baton.core.fmt.itemTime
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.NoteRow
import com.veldetec.baton.data.NotesRepository
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.Badge
import com.veldetec.baton.ui.components.BadgeTone
import com.veldetec.baton.ui.components.EmptyCard
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.HeaderAction
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.components.WarnBar
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 笔记 tab：进来先出本地再追平服务器，离开时再同步一轮；点一条进编辑器，右上「回收站」「＋」。 */
@Composable
fun NotesScreen() {
    // All repository, voice and lock access goes through this shared container.
    val c = StudioApp.container
    val notes = c.notes.notes.collectAsState()
    val syncing by c.notes.syncing.collectAsState()
    val syncError by c.notes.syncError.collectAsState()
    // null shows the list or the trash. This state lives here rather than in the editor so it
    // survives switching between the editor, the PIN gate and the list.
    val openId = remember { mutableStateOf<String?>(null) }
    val previewing = remember { mutableStateOf(false) }
    val freshOpen = remember { mutableStateOf(false) }
    val histOpen = remember { mutableStateOf(false) }
    // Reset to false on every open, so each private note asks for the PIN again.
    val privUnlocked = remember { mutableStateOf(false) }
    val voiceMsg = remember { mutableStateOf<String?>(null) }
    val voiceMsgJob = remember { mutableStateOf<Job?>(null) }
    val lockPin = remember { mutableStateOf("") }
    val lockBusy = remember { mutableStateOf(false) }
    val lockErr = remember { mutableStateOf("") }
    // Its value is applied to the PIN field as a horizontal offset in dp.
    val lockShake = remember { Animatable(0f) }
    val trashOpen = remember { mutableStateOf(false) }
    val open: (String) -> Unit = { id ->
        openNoteRow(c, voiceMsgJob, voiceMsg, privUnlocked, histOpen, notes, previewing, freshOpen, openId, id)
    }

    // Repository init runs once, when the tab first composes.
    LaunchedEffect(Unit) { c.notes.init() }
    LaunchedEffect(Unit) {
        // Focus requests from Shell are collected with the same state slots that openNoteRow
        // takes.
        Shell.noteFocus.collect(NoteFocusCollector(notes, c, voiceMsgJob, voiceMsg, privUnlocked, histOpen, previewing, freshOpen, openId))
    }
    // The block must yield a DisposableEffectResult, so whatever VoiceTeardownEffect returns is
    // this effect's dispose handler. stop launches stopSync in the app scope, so the sync is not
    // tied to this composition.
    DisposableEffect(Unit) {
        val stop: () -> Unit = { c.scope.launch { stopSync(c.notes) } }
        VoiceTeardownEffect(stop, c, voiceMsgJob, voiceMsg)
    }

    // If the open note disappears from the repository list, for example after deletion, row is
    // null and the list shows again even though openId still holds the id.
    val row = openId.value?.let { id -> notes.value.find { it.id == id } }
    when {
        row != null -> {
            // Voice work is torn down before openId is cleared.
            val close = { teardownVoice(c, voiceMsgJob, voiceMsg); openId.value = null }
            // Registered only while a note is open. Back leaves history first.
            BackHandler { if (histOpen.value) histOpen.value = false else close() }
            if (row.private && !privUnlocked.value) Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
                NotesBar("私密笔记", close) {}
                PinGate(c, lockPin, lockBusy, privUnlocked, lockErr, lockShake)
            } else NoteEditor(c, row, previewing, freshOpen, histOpen, voiceMsg, voiceMsgJob, close)
        }
        // The trash is reachable only when no note is open.
        trashOpen.value -> NotesTrash(c) { trashOpen.value = false }
        else -> Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
            NotesBar("笔记", null) {
                if (syncing) HintText("同步中…", size = 12)
                HeaderAction("回收站") { trashOpen.value = true }
                // A new note is blank, so openNoteRow opens it in edit mode with focus requested.
                IconButton(Lc.plus, contentDescription = "新建笔记") { open(c.notes.createLocalNote().id) }
            }
            if (syncError.isNotEmpty()) WarnBar(syncError, Modifier.padding(horizontal = StudioLayout.gutter))
            // 置顶的在前，其余按最近改动
            val list = notes.value.sortedWith(compareByDescending<NoteRow> { it.pinned }.thenByDescending { it.client_updated_at })
            // 行按 id 作键，列表会跟住原来的首行；顶上换了就回到顶上
            val listState = rememberLazyListState()
            // Also runs on first composition. Pinned rows sort first, so editing an unpinned note
            // changes the first id only when nothing is pinned. Example: with pinned A, then B and
            // C by time, C becoming the newest gives A, C, B and no scroll.
            LaunchedEffect(list.firstOrNull()?.id) { listState.scrollToItem(0) }
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 24.dp)) {
                // An empty list shows a single placeholder item. Otherwise rows are keyed by note
                // id.
                if (list.isEmpty()) item(content = ComposableSingletonsNotesScreenKt.emptyNotesItem)
                else notesRowItems(list, { it.id }) { open(it.id) }
            }
        }
    }
}

/** 打开一条笔记：收起语音、合上历史、私密重新上锁；有内容先看预览，空的直接编辑。 */
internal fun openNoteRow(
    c: AppContainer,
    jobSlot: MutableState<Job?>,
    msgSlot: MutableState<String?>,
    privUnlockedSlot: MutableState<Boolean>,
    histOpenSlot: MutableState<Boolean>,
    notes: State<List<NoteRow>>,
    previewing: MutableState<Boolean>,
    freshOpenSlot: MutableState<Boolean>,
    openIdSlot: MutableState<String?>,
    id: String,
) {
    // Voice work is torn down so a recording or transcription does not carry over to the next
    // note.
    teardownVoice(c, jobSlot, msgSlot)
    privUnlockedSlot.value = false
    histOpenSlot.value = false
    // Preview applies only to a note that is found and has non-blank content. A missing or blank
    // note opens in edit mode, and freshOpen then asks the editor to focus the content field once.
    previewing.value = notes.value.find { it.id == id }?.content?.isNotBlank() == true
    freshOpenSlot.value = !previewing.value
    openIdSlot.value = id
}

/** 停掉进行中的录音/转写，清掉语音提示。 */
internal fun teardownVoice(c: AppContainer, jobSlot: MutableState<Job?>, msgSlot: MutableState<String?>) {
    jobSlot.value?.cancel()
    jobSlot.value = null
    msgSlot.value = null
    // Only an active recording is abandoned. Other phases are handled by cancelling the job above.
    if (c.voice.phase.value == VoiceRecorder.Phase.Recording) c.voice.abandon()
}

/** 用应用锁密码解私密笔记；错了清空、抖一下。 */
internal fun doPinUnlock(
    scope: CoroutineScope,
    lockBusy: MutableState<Boolean>,
    c: AppContainer,
    lockPin: MutableState<String>,
    privUnlocked: MutableState<Boolean>,
    lockErr: MutableState<String>,
    lockShake: Animatable<Float, AnimationVector1D>,
) {
    // While a check is running, further calls return immediately; the PIN field is also disabled
    // during that time.
    if (lockBusy.value) return
    lockBusy.value = true
    scope.launch {
        val ok = c.lock.unlockWithPin(lockPin.value)
        lockBusy.value = false
        // The field is cleared whatever the result, so a wrong PIN has to be typed again.
        lockPin.value = ""
        if (ok) privUnlocked.value = true
        else { lockErr.value = "密码不对"; shakeLock(lockShake) }
    }
}

/**
 * Failures are not thrown to the caller. They are written to repo.trashError, which the trash
 * screen shows; purgeTrash below works the same way.
 */
internal fun restoreTrash(scope: CoroutineScope, repo: NotesRepository, n: CloudNote) {
    scope.launch {
        try { repo.restoreFromTrash(n.id) } catch (e: Exception) { repo.trashError.value = e.message ?: "恢复没成" }
    }
}

internal fun purgeTrash(scope: CoroutineScope, repo: NotesRepository, n: CloudNote) {
    scope.launch {
        try { repo.purgeFromTrash(n.id) } catch (e: Exception) { repo.trashError.value = e.message ?: "删除没成" }
    }
}

/** 私密笔记的密码框：停顿 450ms 后按应用锁密码核对。 */
@Composable
private fun PinGate(
    c: AppContainer,
    lockPin: MutableState<String>,
    lockBusy: MutableState<Boolean>,
    privUnlocked: MutableState<Boolean>,
    lockErr: MutableState<String>,
    lockShake: Animatable<Float, AnimationVector1D>,
) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HintText("输入应用锁密码查看", Modifier.padding(bottom = 14.dp))
        BasicTextField(lockPin.value, { v ->
                val next = v.filter { it.isDigit() }.take(6)
                lockPin.value = next
                // Any edit clears the previous error.
                lockErr.value = ""
                // From 4 digits on, each edit launches pinCheckDelay with the value as it was at
                // that moment.
                if (next.length >= 4) scope.launch { pinCheckDelay(next, lockPin, scope, lockBusy, c, privUnlocked, lockErr, lockShake) }
            },
            Modifier.offset(x = lockShake.value.dp).width(180.dp).clip(RoundedCornerShape(10.dp)).background(StudioColors.card)
                .border(1.dp, StudioColors.line, RoundedCornerShape(10.dp)).padding(12.dp),
            enabled = !lockBusy.value, singleLine = true,
            textStyle = TextStyle(color = StudioColors.ink, fontSize = 20.sp, textAlign = TextAlign.Center, letterSpacing = 6.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation())
        if (lockErr.value.isNotEmpty()) Text(lockErr.value, color = StudioColors.bad, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/** 回收站：进来拉一次；每条可恢复或彻底删除。 */
@Composable
private fun NotesTrash(c: AppContainer, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val trash by c.notes.trashItems.collectAsState()
    val loading by c.notes.trashLoading.collectAsState()
    val err by c.notes.trashError.collectAsState()
    // The trash is loaded once per visit.
    LaunchedEffect(Unit) { c.notes.loadTrash() }
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        NotesBar("回收站", onBack) {}
        if (err.isNotEmpty()) ErrorBar(err, Modifier.padding(horizontal = StudioLayout.gutter))
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            when {
                // The loading item shows only while loading with nothing in the list yet, so a
                // reload keeps existing items on screen.
                loading && trash.isEmpty() -> item(content = ComposableSingletonsNotesScreenKt.trashLoadingItem)
                trash.isEmpty() -> item { NotesEmptyBox("回收站是空的", "删掉的笔记先放在这里，可以恢复。") }
                else -> notesTrashItems(trash, { it.id }, { restoreTrash(scope, c.notes, it) }, { purgeTrash(scope, c.notes, it) })
            }
        }
    }
}

/** 顶条：可选的 ← + 标题 + 右侧操作。 */
@Composable
internal fun NotesBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit) {
    // Start padding is the gutter without a back button and 6 dp with one. The title takes all
    // free width, which pushes the actions to the right; an empty title still holds that space.
    Row(Modifier.fillMaxWidth().padding(start = if (onBack == null) StudioLayout.gutter else 6.dp, end = 6.dp, top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(Lc.chevronLeft, contentDescription = "返回", onClick = onBack)
        Text(title, color = StudioColors.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        actions()
    }
}

@Composable
internal fun NotesEmptyBox(title: String, hint: String?) {
    EmptyCard(title, hint, Modifier.padding(horizontal = StudioLayout.gutter))
}

/** 列表里的一条：标题、首行摘要（私密的不露内容）、时间。 */
@Composable
internal fun NoteRowCard(row: NoteRow, onClick: () -> Unit) {
    // Content of a private note is never shown in the list. The meta line adds the unsynced marker
    // while the row is dirty.
    NoteCard(row.title, if (row.private) "私密笔记，内容已隐藏" else row.content,
        itemTime(row.client_updated_at) + if (row.dirty) " · 未同步" else "", onClick) {
        if (row.pinned) Badge("置顶", BadgeTone.Accent)
        if (row.private) Badge("私密", BadgeTone.Warn, Modifier.padding(start = 4.dp))
    }
}

/** 回收站里的一条：可恢复、可彻底删除。 */
@Composable
internal fun TrashRowCard(note: CloudNote, onRestore: () -> Unit, onDestroy: () -> Unit) {
    // private is nullable here, and only true hides the content. onClick is null, so the card
    // itself does nothing on tap and the two links are the only actions. updated_at is shown as
    // the deletion time.
    NoteCard(note.title, if (note.private == true) "私密笔记，内容已隐藏" else note.content, "删除于 " + itemTime(note.updated_at), null) {
        LinkAction("恢复", Modifier.padding(horizontal = 6.dp), onRestore)
        LinkAction("彻底删除", Modifier.padding(start = 6.dp), onDestroy)
    }
}

@Composable
private fun NoteCard(title: String, body: String, meta: String, onClick: (() -> Unit)?, trailing: @Composable RowScope.() -> Unit) {
    // clickable is applied after clip and background, so its ripple stays inside the rounded card.
    // Without onClick, no click handling is added at all.
    Column(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
        .background(StudioColors.card).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 14.dp, vertical = 11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title.ifBlank { "无标题" }, color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            trailing()
        }
        // The summary is the first non-blank line, trimmed: "\n  Groceries\nmilk" shows
        // "Groceries". An all-blank body shows the blank-note placeholder.
        Text(body.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "空白笔记", color = StudioColors.muted, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
        HintText(meta, size = 12, maxLines = 1)
    }
}
