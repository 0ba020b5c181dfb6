/*
 * Renders the whole chat screen in Compose. It collects the chat repository's flows and the voice
 * recorder's phase once, then lays out a top bar, a scrolling message timeline, an input area and
 * three overlays: the plus sheet, a full-screen image preview and the session history panel. Input
 * works in two modes. A hold-to-talk pill records and streams a transcription into the shared
 * input text, and that text can confirm or cancel the newest pending card; the other mode is a
 * text field with send and stop buttons. Photos from the camera or the picker come back through
 * activity-result launchers and are handed to the repository in a coroutine. Screen-local flags
 * such as the plus sheet, edit mode and the stop latch are passed as MutableState into top-level
 * helpers, which write them directly.
 */
package com.veldetec.baton.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.fmt.shortStamp
import com.veldetec.baton.core.md.renderMarkdown
import com.veldetec.baton.core.staffd.InboxTag
import com.veldetec.baton.core.voice.Verdict
import com.veldetec.baton.core.voice.VerdictMatch
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.BrandMark
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.MsgCopyMenu
import com.veldetec.baton.ui.components.ShapeBubble
import com.veldetec.baton.ui.components.awaitEachGestureHold
import com.veldetec.baton.ui.components.openSheetShuttingIme
import com.veldetec.baton.ui.notes.MarkdownText
import com.veldetec.baton.ui.tasks.StateChip
import com.veldetec.baton.ui.theme.StudioColors
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Three fixed prompts shown as cards in the empty state. A tap sends the string exactly as
 * written, through the same callback that hit cards use.
 */
private val SUGGESTIONS = listOf(
    "\u4eca\u5929\u7684\u7b80\u62a5\uff0c\u8bb2\u8bb2\u91cd\u70b9",
    "\u6211\u8ffd\u8e2a\u7684\u80a1\u7968\uff0c\u6709\u65b0\u52a8\u9759\u5417\uff1f",
    "\u5e2e\u6211\u67e5\u67e5\u73b0\u5728\u6709\u4ec0\u4e48\u5927\u4e8b"
)

/**
 * Takes only a close callback; everything else comes from StudioApp.container. Each flow is
 * collected here once, so a change in any of them recomposes this function, and the values go down
 * as plain arguments to MessageArea, SessionsPanel and the helpers.
 */
@Composable
fun ChatScreen(onClose: () -> Unit) {
    val container = StudioApp.container
    val chat = container.chat
    val context = LocalContext.current
    // msgs feeds the timeline. busy, streaming, thinkLabel and thinkSecs together decide whether
    // the thinking row shows and whether send or stop is offered.
    val messages by chat.msgs.collectAsState()
    val busy by chat.busy.collectAsState()
    val streaming by chat.streaming.collectAsState()
    val thinkLabel by chat.thinkLabel.collectAsState()
    val thinkSecs by chat.thinkSecs.collectAsState()
    val err by chat.err.collectAsState()
    // input and pendingImg are the repository's draft. The text field, the voice transcription and
    // the edit callback all write the same input.value, so whichever writes last wins.
    val input by chat.input.collectAsState()
    val pendingImg by chat.pendingImg.collectAsState()
    val showSessions by chat.showSessions.collectAsState()
    val sessionList by chat.sessionList.collectAsState()
    val sessionErr by chat.sessionErr.collectAsState()
    val loadingSession by chat.loadingSession.collectAsState()
    // The phase decides the pill's colours and label, and gates which gesture callbacks may start
    // recording. stopAndTranscribe reads elapsedSec straight from the recorder rather than from
    // this collected value.
    val voicePhase by container.voice.phase.collectAsState()
    val voiceSecs by container.voice.elapsedSec.collectAsState()
    val scope = rememberCoroutineScope()
    // Used to drop focus, and with it the keyboard, before sending, switching to text mode and
    // opening the plus sheet.
    val focus = LocalFocusManager.current

    // Warm up the chat context as soon as the screen opens.
    LaunchedEffect(Unit) { chat.prewarmContext() }
    // Kept as a MutableState object, not only a delegate, so onCameraClick and onGalleryClick can
    // close the sheet themselves.
    val showPlusState = remember { mutableStateOf(false) }
    var showPlus by showPlusState
    val view = LocalView.current
    // Full-screen image preview; empty means closed.
    var preview by remember { mutableStateOf("") }

    // Back closes the topmost layer first: plus sheet, image preview, session list, then the screen.
    BackHandler(showPlus) { showPlus = false }
    // The four conditions are mutually exclusive, so exactly one handler is enabled at any time
    // and registration order does not matter. For example, with the sheet closed, a preview open
    // and sessions shown, back clears the preview and leaves the session list up.
    BackHandler(!showPlus && preview.isNotEmpty()) { preview = "" }
    BackHandler(!showPlus && preview.isEmpty() && showSessions) { chat.showSessions.value = false }
    // Only when no layer is open does back leave the screen through onClose.
    BackHandler(!showPlus && preview.isEmpty() && !showSessions) { onClose() }

    // micDenied shows the permission hint, and micToSettings switches its text to settings
    // instructions. Both are plain remember state, so they reset when the screen leaves
    // composition.
    var micDenied by remember { mutableStateOf(false) }
    var micToSettings by remember { mutableStateOf(false) }
    // Text input mode; false shows the hold-to-talk pill.
    val editModeState = remember { mutableStateOf(false) }
    var editMode by editModeState
    var spareFlag by remember { mutableStateOf(false) }
    // Held as a State object so ThinkingMenuItem reads the live value through it instead of a
    // value captured when the menu was built.
    val thinkingState = chat.thinking.collectAsState()
    val thinking by thinkingState
    // Open flag of the deep-thinking dropdown; the menu item closes it after toggling.
    val thinkMenuState = remember { mutableStateOf(false) }
    var thinkMenu by thinkMenuState
    // Stop is latched at tap time and released once the turn is no longer busy.
    val stoppingState = remember { mutableStateOf(false) }
    var stopping by stoppingState
    // Keyed on busy: when the turn ends the latch drops, which hides the dimmed stop box and the
    // stopping chip.
    LaunchedEffect(busy) { if (!busy) { stopping = false } }
    var editDraft by remember { mutableStateOf("") }
    // Attached to the text field so that edit mode can take focus once the field is composed.
    val editFocus = remember { FocusRequester() }
    // Runs each time editMode changes and acts only when it turns on. requestFocus throws
    // IllegalStateException when the requester is not yet attached to a composed node; that case
    // is ignored instead of crashing.
    LaunchedEffect(editMode) {
        if (editMode) { try { editFocus.requestFocus() } catch (e: IllegalStateException) { } }
    }

    // While recording, the pill gets the soft accent fill and a deep accent border. Otherwise both
    // fall back to the card colour, which hides the border, and animateColorAsState fades between
    // the two.
    val recording = voicePhase == VoiceRecorder.Phase.Recording
    val pillBg by animateColorAsState(if (recording) StudioColors.accentSoft else StudioColors.card, label = "pillBg")
    val pillLine by animateColorAsState(if (recording) StudioColors.accentDeep else StudioColors.card, label = "pillLine")
    // Transcribing only changes the pill's label; it does not change the colours.
    val transcribing = voicePhase == VoiceRecorder.Phase.Transcribing

    // A grant only clears the hint. Recording is not started from here, so the user has to press
    // the pill again.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // A second denial points the user to the system settings instead.
        if (!granted && micDenied) micToSettings = true
        // Assigned after the check above, so the first refusal only raises the hint and the second
        // finds it already raised. For example: deny (hint shown), deny again (settings text), and
        // a later grant clears the hint.
        micDenied = !granted
    }
    // Launches a hand-built capture intent. The ActivityResult is passed on but not inspected
    // there; the photo is fetched through container.camera in onCameraResult.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCameraResult(container, scope, chat, context, result)
    }
    // PickVisualMedia yields one uri, or null when the user backs out without choosing.
    val imagePick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> onGalleryResult(scope, chat, context, uri) }
    // Sending needs either non-blank text or a pending image, an idle turn, and chat.hasStaffd.
    // For example, input of only spaces with no image gives false, and so does any input while
    // busy.
    val canSend = !(input.isBlank() && pendingImg.isEmpty()) && !busy && chat.hasStaffd

    // The outer Box lets SessionsPanel draw over the main column when sessions are shown.
    Box(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            // Top bar
            Row(
                Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Calls onClose directly rather than going through the BackHandler chain.
                IconButton(Lc.chevronLeft, size = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = { onClose() })
                Text("小元", Modifier.weight(1f).padding(start = 4.dp), color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The chip passes null to clear the filter, and setInbox receives the tag exactly
                // as the chip gives it.
                val inboxTag by chat.inboxTag.collectAsState()
                InboxChip(inboxTag) { tag -> chat.setInbox(tag) }
                // Shown while a turn runs or a stop is latched. The label is stopping whenever the
                // latch is set, even if busy is still true.
                if (chat.hasStaffd && (busy || stopping)) {
                    StateChip(if (stopping) "stopping" else "executing")
                }
                if (chat.hasStaffd) {
                    // Opens the session list through openSessions, the same call the panel's retry
                    // button makes.
                    IconButton(Lc.list, contentDescription = "会话记录", onClick = { chat.openSessions() })
                    IconButton(Lc.squarePen, contentDescription = "新对话", onClick = { container.chat.dropCurrent() })
                }
            }

            // imePadding lifts both the timeline and the input above the keyboard, and weight(1f)
            // gives this column all the height below the top bar.
            Column(Modifier.weight(1f).imePadding()) {
                // Message timeline
                Box(Modifier.weight(1f)) {
                    // The first callback clears focus before sending so the keyboard closes; while
                    // busy it queues a follow-up, and a recent repeat is dropped. The last one
                    // copies text into the input and opens text mode for editing.
                    MessageArea(
                        messages,
                        busy,
                        streaming,
                        thinkLabel,
                        thinkSecs,
                        { focus.clearFocus(); if (!chat.isRecentDuplicate(it)) { if (busy) chat.queueFollowup(it) else chat.send(it) } },
                        { preview = it },
                        { chat.input.value = it; editMode = true }
                    )
                }

                // Input area
                Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp)) {
                    // The mic hint and the general error bar are if/else, so at most one of them
                    // shows. The not-online bar below is independent of both.
                    if (micDenied) {
                        Text(
                            if (!micToSettings) "麦克风没授权，点这里开启"
                            else "到系统设置 → 应用 → 元问 → 麦克风，允许后再按住说话",
                            Modifier.fillMaxWidth().clickable {
                                // Tapping the settings text only hides the hint. Otherwise the tap
                                // asks for the permission again, and the answer lands in micPerm.
                                if (micToSettings) micDenied = false
                                else micPerm.launch(Manifest.permission.RECORD_AUDIO)
                            }.padding(horizontal = 4.dp, vertical = 6.dp),
                            color = StudioColors.accent, fontSize = 12.5.sp
                        )
                    } else if (err.isNotEmpty()) {
                        ErrorBar(err)
                    }
                    // Shown whenever hasStaffd is false. In that state the voice-mode toggle, the
                    // pill and the plus button are disabled as well.
                    if (!chat.hasStaffd) ErrorBar("你的小元还没上线，暂时聊不了")
                    // Removing sets pendingImg to an empty string, the same value canSend treats
                    // as no image. Tapping the thumbnail opens the preview.
                    if (pendingImg.isNotEmpty()) PendingImage(pendingImg, { chat.pendingImg.value = "" }, { preview = it })
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // Voice mode: keyboard toggle, hold-to-talk pill and plus button. The send
                        // and stop controls exist only in text mode.
                        if (!editMode) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Clears focus first, then switches mode; the editMode effect
                                // above then moves focus into the newly composed field.
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).clickable(enabled = chat.hasStaffd) {
                                        focus.clearFocus()
                                        editMode = true
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Lc.sound, "切换到文字输入", Modifier.size(21.dp), tint = StudioColors.ink)
                                }
                                // Hold-to-talk pill: press and hold records, release transcribes.
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(24.dp)).background(pillBg)
                                        .border(2.dp, pillLine, RoundedCornerShape(24.dp)).heightIn(min = 48.dp)
                                        .pointerInput(chat.hasStaffd) {
                                            // pointerInput is keyed on hasStaffd, so the gesture
                                            // loop restarts when that changes. While it is false
                                            // the block returns and the pill ignores touches.
                                            if (!chat.hasStaffd) return@pointerInput
                                            // The arguments are a 250 ms threshold, a gate that
                                            // reads whether the recorder is Idle, and three
                                            // callbacks: start recording, switch to text mode, and
                                            // stop and transcribe.
                                            awaitEachGestureHold(
                                                250L,
                                                { container.voice.phase.value == VoiceRecorder.Phase.Idle },
                                                {
                                                    // Checks Idle again when the callback fires, so a
                                                    // recording or transcription that began after the
                                                    // gate was read is not restarted.
                                                    if (container.voice.phase.value == VoiceRecorder.Phase.Idle) {
                                                        beginRecording(context, micPerm, container, scope, chat, editModeState)
                                                    }
                                                },
                                                { editMode = true },
                                                { stopAndTranscribe(container, scope, chat, editModeState) }
                                            )
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Label priority is recording, then transcribing, then the
                                    // idle prompt. The text turns accent only while recording.
                                    Text(
                                        if (recording) "正在聆听，松手转文字" else if (transcribing) "转写中…" else "发消息或按住说话…",
                                        color = if (recording) StudioColors.accentDeep else StudioColors.faint,
                                        fontSize = 16.sp
                                    )
                                }
                                // Focus is cleared first so the keyboard closes, then the plus
                                // sheet is shown as an overlay.
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).clickable(enabled = chat.hasStaffd) {
                                        focus.clearFocus()
                                        scope.launch { showPlus = true }
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Lc.plus, "发图片", Modifier.size(26.dp), tint = StudioColors.ink)
                                }
                            }
                        } else {
                            // Text mode: a rounded card holding the field and a control row with
                            // the voice toggle, deep thinking, plus, and send or stop.
                            Column(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(StudioColors.card)
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // The field edits chat.input directly. Voice transcription writes
                                // the same value, so dictated text shows up here.
                                BasicTextField(
                                    value = input,
                                    onValueChange = { chat.input.value = it },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp)
                                        .onFocusChanged { if (it.isFocused) editMode = true }
                                        .focusRequester(editFocus),
                                    textStyle = LocalTextStyle.current.copy(color = StudioColors.ink, fontSize = 16.sp),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                                    maxLines = 1,
                                    cursorBrush = SolidColor(StudioColors.accent),
                                    decorationBox = { inner ->
                                        Box {
                                            // The placeholder is drawn only while input is empty,
                                            // and inner() comes after it so the text and cursor
                                            // sit on top.
                                            if (input.isEmpty()) {
                                                Text("发消息…", color = StudioColors.faint, fontSize = 16.sp)
                                            }
                                            inner()
                                        }
                                    }
                                )
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Returns to voice mode; the draft stays in chat.input.
                                    Icon(
                                        Lc.sound, "切换到语音输入",
                                        Modifier.size(24.dp).clickable { editMode = false },
                                        tint = StudioColors.ink
                                    )
                                    Box {
                                        // Toggles the dropdown. The label's colour shows whether
                                        // deep thinking is currently on.
                                        Text(
                                            "深度思考",
                                            Modifier.clickable { thinkMenu = !thinkMenu },
                                            color = if (thinking) Color(0xFF5C56EC) else StudioColors.faint,
                                            fontSize = 15.sp
                                        )
                                        DropdownMenu(expanded = thinkMenu, onDismissRequest = { thinkMenu = false }) {
                                            ThinkingMenuItem(chat, thinkingState, thinkMenuState)
                                        }
                                    }
                                    Spacer(Modifier.weight(1f))
                                    // Same action as the voice-mode plus button: clear focus, then
                                    // open the sheet.
                                    Icon(
                                        Lc.plus, "发图片",
                                        Modifier.size(26.dp).clickable {
                                            focus.clearFocus()
                                            scope.launch { showPlus = true }
                                        },
                                        tint = StudioColors.ink
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    // Send takes priority over stop. Because canSend requires
                                    // !busy, the arrow only appears between turns, possibly while
                                    // the stop latch is still set. Otherwise the stop box shows
                                    // while busy or latched, and nothing shows when idle with an
                                    // empty draft.
                                    if (canSend) {
                                        // Calls chat.send() with no argument, unlike the timeline
                                        // callback, which passes its text.
                                        Box(
                                            Modifier.size(38.dp).clip(CircleShape).background(StudioColors.ink)
                                                .clickable { chat.send() },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(Lc.arrowUp, "发送", Modifier.size(24.dp), tint = Color.White)
                                        }
                                    } else if (busy || stopping) {
                                        // The tap is disabled once stopping is latched, so only
                                        // one stop request goes out. The square dims to 32% alpha
                                        // as the visible sign.
                                        Box(
                                            Modifier.size(38.dp).clickable(enabled = !stopping, onClickLabel = "停止") {
                                                // Latches stopping before asking the repository to
                                                // stop.
                                                stopStreaming(chat, stoppingState)
                                            },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Box(
                                                Modifier.size(24.dp).clip(RoundedCornerShape(5.dp))
                                                    .background(StudioColors.ink.copy(alpha = if (stopping) 0.32f else 1f))
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Retry calls openSessions again, close only hides the panel, a row calls switchSession,
        // and delete runs confirmDeleteSession in this screen's coroutine scope.
        if (showSessions) {
            SessionsPanel(
                sessionList,
                sessionErr,
                loadingSession,
                { chat.isCurrentSession(it) },
                { chat.openSessions() },
                { chat.showSessions.value = false },
                { chat.switchSession(it) },
                { scope.launch { confirmDeleteSession(it, chat) } }
            )
        }
    }

    // Plus sheet: take a photo or pick one from the gallery.
    if (showPlus) {
        // Semi-transparent scrim. Tapping outside the sheet closes it, as back does through the
        // first handler.
        Box(
            Modifier.fillMaxSize().background(Color(0x66111216)).clickable { showPlus = false },
            contentAlignment = Alignment.BottomCenter
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(StudioColors.card).clickable(enabled = false) {}
                    .navigationBarsPadding().padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 36 by 4 dp grab bar at the top of the sheet.
                Box(Modifier.size(36.dp, 4.dp).background(StudioColors.line, RoundedCornerShape(2.dp)))
                Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    PlusTile(Lc.camera, "拍照", Modifier.weight(1f)) {
                        // showPlusState is passed so onCameraClick closes the sheet before
                        // launching the camera.
                        onCameraClick(container, this, showPlusState, cameraLauncher)
                    }
                    PlusTile(Lc.image, "从相册选", Modifier.weight(1f)) {
                        // The chosen uri, or null on cancel, goes to onGalleryResult.
                        onGalleryClick(imagePick, showPlusState)
                    }
                }
            }
        }
    }

    // Full-screen image preview
    if (preview.isNotEmpty()) {
        // Near-opaque backdrop. A tap anywhere on it closes the preview by emptying the string.
        Box(Modifier.fillMaxSize().background(Color(0xF008090C)).clickable { preview = "" }) {
            // The preview string is used directly as the Coil model; it is the same string a
            // bubble or the pending thumbnail handed over.
            AsyncImage(
                model = preview,
                contentDescription = "图片预览",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // Explicit close button at the top end, which does the same thing as tapping the
            // backdrop.
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = 46.dp, end = 12.dp).size(34.dp)
                    .background(Color(0x24FFFFFF), CircleShape).clickable { preview = "" },
                contentAlignment = Alignment.Center
            ) {
                Icon(Lc.x, "关闭预览", Modifier.size(16.dp), tint = Color.White)
            }
        }
    }
}

/** 麦克风权限回调：授权后收起两个提示并提示再按住说话，被拒则显示提示。 */
private fun onMicReadyChanged(repo: ChatRepository, rename: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, ready: Boolean) {
    if (ready) { rename.value = false; confirmDelete.value = false; repo.err.value = "麦克风已就绪，再按住说话" }
    else confirmDelete.value = true // 没点允许
}

/** 有录音权限就开录并预热转写服务，否则申请权限。 */
private fun beginRecording(ctx: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
                           container: AppContainer,
                           scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>) {
    // Checked on every call, so a permission revoked in settings is noticed on the next press.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
        // start receives stopAndTranscribe as a callback, so the recorder can end the take through
        // the same path as releasing the pill. The scope and editMode are passed along for that.
        container.voice.start { stopAndTranscribe(container, scope, repo, editMode) }
        // preheat is called right after start, while the user is still speaking.
        container.stafd.preheat()
    } else {
        // Only makes the request. The outcome goes to micPerm in ChatScreen, and nothing is
        // recorded on this press.
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** 停止录音；开不了麦或说话太短就报错，否则转写。 */
private fun stopAndTranscribe(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>) {
    // Returns unless the recorder is Recording, so a call made while idle or transcribing does
    // nothing.
    if (container.voice.phase.value != VoiceRecorder.Phase.Recording) return
    // The duration is read before stop() runs in the coroutine. For example, a release at 0
    // elapsed seconds fails the durSec < 1 check below even if stop returns audio.
    val durSec = container.voice.elapsedSec.value
    scope.launch {
        val wav = container.voice.stop()
        // initFailed is checked before the length, so a microphone that never opened reports that
        // error instead of too short.
        if (container.voice.initFailed.value) { repo.err.value = "这里开不了麦克风"; return@launch }
        // A null recording or one under a second reports too short and skips transcription
        // entirely.
        if (wav == null || durSec < 1) { repo.err.value = "说话时间太短，没听清"; return@launch }
        transcribeAndFill(container, scope, repo, editMode, wav)
    }
}

/** 流式转写并回填输入框；输入框原本为空时，口令可直接确认或取消最新的待确认卡片。 */
private fun transcribeAndFill(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>, wav: ByteArray) {
    // Set before the coroutine starts, so the pill shows the transcribing label at once. The
    // finally block below returns it to Idle, including after the early returns.
    container.voice.phase.value = VoiceRecorder.Phase.Transcribing
    scope.launch {
        val base = repo.input.value.trim() // 输入框原有文字，口述追加在其后
        var acc = "" // 已流到的转写文字
        try {
            // Each delta is appended and the input is rewritten in full. For example, base "a"
            // with deltas "b" then "c" shows "a b" and then "a bc".
            val full = container.stafd.transcribeWavStream(wav) { delta ->
                acc += delta
                repo.input.value = if (base.isEmpty()) acc else "$base $acc"
            }
            // An empty final result counts as not heard.
            if (full.isEmpty()) { repo.err.value = "没听清，再试一次"; return@launch }
            // Voice commands are considered only when the box was empty before dictation. With
            // existing text, the result is appended instead.
            val awaiting = if (base.isEmpty()) repo.latestPendingCard() else null
            // VerdictMatch.of runs only when a card is waiting. Otherwise the subject is null and
            // control falls through to filling the input.
            when (if (awaiting != null) VerdictMatch.of(full) else null) {
                // GO restores the box to base, which is empty here because a card is only looked
                // up when base is empty. It then confirms the card as a monitor or an exec
                // according to isMonitor.
                Verdict.GO -> {
                    repo.input.value = base
                    // awaiting is non-null here, since a null card makes the when subject null and
                    // no Verdict branch can match.
                    val q = awaiting!!
                    if (q.isMonitor) repo.confirmMonitor(q.id) else repo.confirmExec(q.id)
                    return@launch
                }
                // DROP mirrors GO but calls the cancel methods, so the spoken command never stays
                // in the input.
                Verdict.DROP -> { repo.input.value = base; val q = awaiting!!; if (q.isMonitor) repo.cancelMonitor(q.id) else repo.cancelExec(q.id); return@launch }
                else -> {}
            }
            // The final string overwrites whatever the deltas built. Text mode then opens so the
            // result is reviewed and sent by hand.
            repo.input.value = if (base.isEmpty()) full else "$base $full"
            editMode.value = true
        } catch (e: Exception) {
            // 输入框仍是流式回填的内容时还原为原有文字
            if (repo.input.value == (if (base.isEmpty()) acc else "$base $acc")) repo.input.value = base
            // Shows the exception message, or a fixed fallback when it has none. The phase still
            // resets in finally.
            repo.err.value = e.message ?: "转写没成"
        } finally {
            container.voice.phase.value = VoiceRecorder.Phase.Idle
        }
    }
}

/** 拍照返回：取出拍好的图片交给会话。 */
private fun onCameraResult(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, ctx: Context, result: ActivityResult) {
    // The ActivityResult is not inspected. Whether there is a photo depends on what
    // container.camera.consume() returns, and null skips loading.
    val uri = container.camera.consume()
    // The image is loaded in the screen's scope, off the result callback.
    if (uri != null) scope.launch { loadCameraImage(repo, ctx, uri) }
}

/** 相册返回：选中了图片就交给会话。 */
private fun onGalleryResult(scope: CoroutineScope, repo: ChatRepository, ctx: Context, uri: Uri?) {
    // A null uri means the picker was cancelled, and nothing happens.
    if (uri != null) scope.launch { galleryImageToPending(repo, ctx, uri) }
}

private fun onRecordClick(launcher: ManagedActivityResultLauncher<String, Boolean>, recorded: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    if (!recorded.value) launcher.launch(Manifest.permission.RECORD_AUDIO)
    else confirmDelete.value = false
}
private fun onEditToggle(focus: FocusManager, showPalette: MutableState<Boolean>) {
    showPalette.value = !showPalette.value; if (!showPalette.value) focus.clearFocus()
}
private fun onKeyboardSheet(view: View, focus: FocusManager, scope: CoroutineScope, kbdOverlay: MutableState<Boolean>) {
    openSheetShuttingIme(view, focus, scope) { kbdOverlay.value = true }
}

/**
 * One dropdown row that flips repository.thinking and closes the menu. The title colour, the
 * subtitle and a filled circle with a tick all follow isThinking, the value collected in
 * ChatScreen.
 */
@Composable
private fun ColumnScope.ThinkingMenuItem(
    repository: ChatRepository,
    isThinking: State<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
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
                // The tick is drawn only while thinking is on; off shows an empty outlined circle.
                if (isThinking.value) {
                    // The 16 dp circle padded by 3.5 dp leaves 9 dp. The path fractions give about
                    // (1.8, 4.7), (4.0, 6.8) and (7.4, 2.2) dp: from left-middle down to
                    // bottom-centre, then up to the top right.
                    Canvas(modifier = Modifier.fillMaxSize().padding(3.5.dp)) {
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
    openSheetShuttingIme(view, fm, scope) {
        setMessageAreaFlag(attachOpen, true)
    }
}

private fun sendMessage(repository: ChatRepository, input: State<String>) {
    repository.send(input.value.trim())
    repository.input.value = ""
}

/**
 * Writes true into the state it is given, which ChatScreen passes as stoppingState, before calling
 * stopChat. The stop box therefore disables and the chip reads stopping before busy changes.
 */
private fun stopStreaming(repository: ChatRepository, busy: MutableState<Boolean>) {
    setMessageAreaFlag(busy, true)
    repository.stopChat()
}

private fun onSessionSelected(
    scope: CoroutineScope,
    repository: ChatRepository,
    meta: ChatRepository.SessionMeta,
) {
    scope.launch { repository.switchSession(meta.id) }
}

/**
 * Closes the plus sheet, gets a new capture uri from container.camera and launches the system
 * camera with it.
 */
private fun onCameraClick(
    container: AppContainer,
    scope: RowScope,
    attachOpen: MutableState<Boolean>,
    takePicture: ManagedActivityResultLauncher<Intent, *>,
) {
    setMessageAreaFlag(attachOpen, false)
    val uri = container.camera.newCaptureUri()
    // EXTRA_OUTPUT tells the camera app to write the full-size photo to this uri instead of
    // returning a thumbnail in the result.
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
    }
    // 启动失败时忽略
    runCatching { takePicture.launch(intent) }
}

/**
 * Closes the plus sheet, then opens the system photo picker.
 */
private fun onGalleryClick(
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    attachOpen: MutableState<Boolean>,
) {
    setMessageAreaFlag(attachOpen, false)
    // ImageOnly limits the picker to images, with no videos.
    pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Shows the newest windowCount messages and grows the window 50 at a time. It keeps the view
 * anchored when older messages are prepended, and follows new or streaming content only while the
 * list sits at the bottom. busy and enabled are passed on to messageItems for the thinking row,
 * and the three callbacks pass through unchanged.
 */
@Composable
private fun MessageArea(
    msgs: List<ChatRepository.ChatMsg>, busy: Boolean, enabled: Boolean, thinkLabel: String, thinkSecs: Int,
    onItemClick: (String) -> Unit, onItemLongClick: (String) -> Unit, onItemAction: (String) -> Unit,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 跟随策略：按消息内容键观察 + 「是否贴底」状态决定
    var atBottom by remember { mutableStateOf(true) }
    // 窗口化渲染：只显示最近 windowCount 条消息，每次按 50 条回填
    val windowState = remember { mutableIntStateOf(50) }
    var windowCount by windowState
    // 首条消息变化（换会话）时重置窗口
    val mkey = msgs.firstOrNull()?.ts ?: 0L
    // The reset goes back to 50 however far the user had expanded.
    LaunchedEffect(mkey) { windowCount = 50 }
    // For example, 130 messages with a window of 50 give 80 hidden and the last 50 shown, while 30
    // messages give 0 hidden and the whole list.
    val hiddenCount = (msgs.size - windowCount).coerceAtLeast(0)
    val windowed = if (hiddenCount > 0) msgs.takeLast(windowCount) else msgs
    // 展示前合并连续的用户气泡
    val displayed = collapseRepeatedUserTurns(windowed)
    // windowCount 增大后窗口顶部新插入一截旧气泡；补偿滚动，使当前可见首条保持目视位置
    LaunchedEffect(windowCount) {
        // Runs only after the window has grown, so the initial 50 and the reset do not scroll.
        if (windowCount > 50) {
            // prepended is how many items the growth added, capped at 50. For example, with 120
            // messages and the window going from 50 to 100: min(50, 120 - 100 + 50) = 50.
            val prepended = min(50, msgs.size - windowCount + 50).coerceAtLeast(0)
            // One is added for the chip at index 0, so with 20 still hidden it scrolls to item 51,
            // clamped to the last item index, aiming at the item that was first before.
            val anchor = (prepended + 1).coerceAtMost((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            listState.scrollToItem(anchor, 0)
        }
    }
    // True while any scroll runs, drag or programmatic. Keying the effect on it reruns it when a
    // scroll starts and again when it stops.
    val isDragging = listState.isScrollInProgress
    LaunchedEffect(isDragging) {
        // Only the stop edge updates atBottom, so intermediate positions during a fling do not
        // toggle following.
        if (!listState.isScrollInProgress) {
            // 贴底判定：再向下无可滚动
            atBottom = !listState.canScrollForward
        }
    }
    // 新消息到达（用户发送=瞬贴底；AI 回复=仅在「已贴底」时瞬贴）；不贴底时只露按钮
    LaunchedEffect(msgs.size, busy, enabled) {
        // There is nothing to scroll to before the list has laid out any item.
        if (listState.layoutInfo.totalItemsCount < 1) return@LaunchedEffect
        val last = msgs.lastOrNull()
        // A user message always jumps to the end; other messages jump only if the view was already
        // at the bottom, otherwise the bottom button stays visible. The huge offset shows the end
        // of the last item, because scrollToItem clamps to the list's end.
        if (last?.role == "user" || atBottom) listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1, scrollOffset = 100000000)
    }
    // 流式增长跟随：流式 ai 气泡随 lastText 进度逐 tick 变长（msgs.size 不变→上面的 LaunchedEffect
    // 不重跑），需本键在 lastText 长度更新时把新增高度「带到底」
    val streamingKey = msgs.lastOrNull()?.text?.length
    // null when the list is empty, so clearing the list also triggers a run, which the isNotEmpty
    // check then skips.
    LaunchedEffect(streamingKey) {
        // Skips while a scroll is in progress, so a drag during streaming is not pulled back down.
        if (atBottom && !listState.isScrollInProgress && msgs.isNotEmpty()) {
            // coerceAtLeast(0) keeps the index valid if nothing is laid out yet.
            listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0), scrollOffset = 100000000)
        }
    }

    Box {
        // messageItems gets the full list for the empty check, hiddenCount for the chip, the
        // collapsed window for bubbles, and windowState so the chip can grow the window.
        LazyColumn(modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 空态、「往前翻」、消息气泡与思考行
            messageItems(msgs, hiddenCount, displayed, busy, enabled, onItemClick, windowState, onItemLongClick, onItemAction, thinkLabel, thinkSecs)
        }
        // 滚动到顶/底控制按钮：可向上滚动时显示顶部按钮，未贴底时显示底部按钮
        if (listState.canScrollBackward) {
            // Appears whenever the list can scroll up. After animating to the top it re-reads
            // atBottom from the new position.
            Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp).size(36.dp)
                .clip(CircleShape)
                .background(StudioColors.card)
                .border(1.dp, StudioColors.line, CircleShape)
                .clickable { scope.launch { listState.animateScrollToItem(0); atBottom = !listState.canScrollForward } },
                contentAlignment = Alignment.Center) {
                Icon(Lc.chevronUp, contentDescription = "回到顶部", tint = StudioColors.ink, modifier = Modifier.size(18.dp))
            }
        }
        if (!atBottom) {
            // Shown while not at the bottom. It animates to the last item, then re-reads atBottom,
            // so reaching the end turns following back on.
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp).size(36.dp)
                .clip(CircleShape)
                .background(StudioColors.card)
                .border(1.dp, StudioColors.line, CircleShape)
                .clickable { scope.launch { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1); atBottom = !listState.canScrollForward } },
                contentAlignment = Alignment.Center) {
                Icon(Lc.chevronDown, contentDescription = "回到底部", tint = StudioColors.ink, modifier = Modifier.size(18.dp))
            }
        }
    }
}

// Helpers and lazy-list item builders used by the message area: state accessors,
// the items for the empty state, older-messages chip, thinking row, and the
// scroll launchers.

private inline fun messageAreaFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Plain write to a Boolean state, used by the sheet-closing helpers and by stopStreaming.
 */
private inline fun setMessageAreaFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the window size; paired with the setter below for the older-messages chip.
 */
private inline fun messageAreaCount(state: MutableIntState): Int = state.intValue

private inline fun setMessageAreaCount(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Emits lazy items in order: empty state, older-messages chip, one bubble per displayed message,
 * then the thinking row. MessageArea's busy and streaming arrive as thinking and
 * latestAssistantHasVisible, and its preview and edit callbacks arrive as onMessageAction and
 * onSecondaryMessageAction.
 */
private fun LazyListScope.messageItems(
  messages: List<*>,
  displayCount: Int,
  display: List<*>,
  thinking: Boolean,
  latestAssistantHasVisible: Boolean,
  onSuggestion: (String) -> Unit,
  displayCountState: MutableIntState,
  onMessageAction: (String) -> Unit,
  onSecondaryMessageAction: (String) -> Unit,
  modelLabel: String,
  tps: Int,
) {
  // Empty state.
  if (messages.isEmpty()) {
    // Tested on the full list, so only a truly empty conversation shows it; with no messages
    // hiddenCount is 0 and no chip appears either.
    item { EmptyState(onSuggestion) }
  }

  // "Show earlier messages" chip; each tap reveals 50 more messages.
  if (displayCount > 0) {
    // Each tap adds 50 to the window. For example, 80 hidden becomes 30 after one tap and 0 after
    // the next, at which point the chip is no longer emitted.
    item {
      // remember keeps one lambda across recompositions of this item, and the lambda reads the
      // count at tap time.
      val onShowOlder = remember {
        { setMessageAreaCount(displayCountState, messageAreaCount(displayCountState) + 50) }
      }
      OlderMsgsChip(displayCount, onShowOlder)
    }
  }

  // Items carry no key, so the list tracks them by position.
  itemsIndexed(display) { _, message ->
    MessageItem(message, onMessageAction, onSecondaryMessageAction, onSuggestion)
  }

  // "Thinking" row, only while we're waiting for any visible signal.
  if (thinking && !latestAssistantHasVisible) {
    // Shown while busy but not yet streaming, with the label and seconds from the repository. It
    // disappears once streaming turns true.
    item { ThinkingRow(modelLabel, tps) }
  }
}

private fun launchScrollToTop(scope: CoroutineScope, listState: LazyListState, programmaticScroll: MutableState<Boolean>) {
  scope.launch {
    scrollToTop(listState, programmaticScroll)
  }
}

private fun launchScrollToEnd(scope: CoroutineScope, listState: LazyListState, programmaticScroll: MutableState<Boolean>) {
  scope.launch {
    scrollToBottom(listState, programmaticScroll)
  }
}

// Greets the user with suggestion cards before a conversation starts.
@Composable
private fun EmptyState(onSuggestionClick: (String) -> Unit) {
    // Brand mark, two lines of greeting text, then the suggestion cards, centred and capped at 340
    // dp wide.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(size = 52.dp)
        Text(
            "你的小元已上线",
            color = StudioColors.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            "把工作交给我，时间还给你",
            color = StudioColors.muted,
            fontSize = 13.5.sp,
            modifier = Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
        )
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .padding(top = 22.dp)
                .widthIn(max = 340.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each card passes its string to onSuggestionClick. In ChatScreen that is the
            // timeline's send callback, shared with hit cards.
            SUGGESTIONS.forEach { s ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StudioColors.card)
                        .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
                        .clickable { onSuggestionClick(s) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(s, color = StudioColors.ink, fontSize = 14.sp)
                }
            }
        }
    }
}

/** 消息列表每一项的内容：每项必须是 ChatMsg，交给 Bubble 绘制。 */
@Composable
private fun MessageItem(message: Any?, onOpenImage: (String) -> Unit, onEdit: (String) -> Unit, onSuggestion: (String) -> Unit) {
    // Any value other than a ChatMsg, or null, makes this cast throw.
    Bubble(message as ChatRepository.ChatMsg, onOpenImage, onEdit, onSuggestion)
}

// Picks and draws the right card or text layout for one chat message.
@Composable
private fun Bubble(msg: ChatRepository.ChatMsg,
           onImageClick: (String) -> Unit,
           onTextAction: (String) -> Unit,
           onHitClick: (String) -> Unit) {
    // divider 行
    if (msg.role == "divider") { SessionDivider(msg.text); return }
    // 任务执行过程卡
    msg.exec?.let { ExecCardView(it); return }
    // 监控卡
    msg.monitor?.let { MonitorCardView(it); return }
    // 命中卡
    msg.hit?.let { MonitorHitView(it, onHitClick); return }
    // 习惯卡
    msg.habit?.let { HabitCardView(it); return }
    // 任务卡
    msg.task?.let { TaskCardView(it); return }

    // Card fields are checked in a fixed order before this and the first non-null one wins, so a
    // message with both exec and task draws only the exec card. Past this point, user messages sit
    // on the right and every other role on the left.
    if (msg.role == "user") {
        // 气泡包在复制菜单里
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The copy menu wraps the bubble. Its edit action hands the text to onTextAction,
            // which refills the input and opens text mode.
            MsgCopyMenu(msg.text, onEdit = { onTextAction(msg.text) }) {
                // A bad message drops the fill and gets a line border with plain 16 dp corners
                // plus muted text, so it reads as outlined rather than filled.
                Column(
                    Modifier
                        .widthIn(max = 340.dp)
                        .clip(ShapeBubble)
                        .background(if (msg.bad) Color.Transparent else StudioColors.userBubble)
                        .border(1.dp, if (msg.bad) StudioColors.line else Color.Transparent,
                            if (msg.bad) RoundedCornerShape(16.dp) else ShapeBubble)
                        .padding(horizontal = 13.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A tapped image opens the preview with the image string, or an empty string
                    // when it is null.
                    if (!msg.image.isNullOrEmpty()) {
                        AsyncImage(model = msg.image, contentDescription = "发的图片",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .clickable { onImageClick(msg.image.orEmpty()) },
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                    }
                    // The 4 dp top gap applies whenever image is non-null, including an empty
                    // string that draws no picture.
                    if (msg.text.isNotEmpty()) {
                        Text(msg.text,
                            color = if (msg.bad) StudioColors.muted else StudioColors.ink,
                            fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp))
                    }
                }
            }
        }
    } else {
        // Non-user messages that are bad or have no text skip Markdown. An empty, non-bad message
        // shows only its image, or nothing at all.
        if (msg.bad || msg.text.isEmpty()) {
            MsgCopyMenu(msg.text, modifier = Modifier.fillMaxWidth(), onEdit = { onTextAction(msg.text) }) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    if (!msg.image.isNullOrEmpty()) {
                        AsyncImage(model = msg.image, contentDescription = "图片",
                            modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(10.dp))
                                .clickable { onImageClick(msg.image.orEmpty()) },
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                    }
                    // Text is shown here only for bad messages, since the empty case has none.
                    if (msg.bad && msg.text.isNotEmpty()) {
                        Text(msg.text, color = StudioColors.muted, fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp))
                    }
                }
            }
        } else {
            // AI 消息 → Markdown 渲染（全宽）
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                if (!msg.image.isNullOrEmpty()) {
                    AsyncImage(model = msg.image, contentDescription = "图片",
                        modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(10.dp))
                            .clickable { onImageClick(msg.image.orEmpty()) },
                        contentScale = androidx.compose.ui.layout.ContentScale.FillWidth)
                }
                // Both the renderMarkdown output and the raw text go to MarkdownText, together
                // with the edit callback.
                MarkdownText(renderMarkdown(msg.text),
                    modifier = Modifier.padding(top = if (msg.image != null) 4.dp else 0.dp),
                    14f, raw = msg.text, onEdit = onTextAction)
            }
        }
    }
}

/* =================== 图片预览 =================== */

@Composable
private fun PendingImage(
    uri: String,
    onRemove: () -> Unit,
    onOpen: (String) -> Unit
) {
    // A 96 dp cropped thumbnail of the pending uri that opens full screen when tapped. The remove
    // button is shifted 8 dp right and up so it overhangs the top-end corner.
    Box(Modifier.padding(bottom = 8.dp)) {
        AsyncImage(
            model = uri,
            contentDescription = "待发送的图片",
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
                .clickable { onOpen(uri) },
            contentScale = ContentScale.Crop
        )
        // 移除按钮（圆形叉）
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp)
                .size(24.dp)
                .background(Color(0xB8111216), CircleShape)
                .clickable { onRemove() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Lc.x,
                contentDescription = "移除图片",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}

// Draws a bordered square tile holding an icon with a caption beneath it.
@Composable
fun PlusTile(
    vector: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Its own interaction source with indication null, so the tile reacts to taps without a
    // ripple.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 58 dp rounded square with the icon; the caption sits below it.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(StudioColors.bg)
                .border(1.dp, StudioColors.line, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                vector,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = StudioColors.ink,
            )
        }
        Text(
            label,
            modifier = Modifier.padding(top = 9.dp),
            color = StudioColors.muted,
            fontSize = 13.sp,
        )
    }
}

// History panel: header, error/loading/empty states, and past sessions grouped by age.
@Composable
private fun SessionsPanel(
    sessions: List<ChatRepository.SessionMeta>?,
    error: String,
    loading: Boolean,
    isSelected: (String) -> Boolean,
    onRetry: () -> Unit,
    onCollapse: () -> Unit,
    onSelect: (String) -> Unit,
    onDelete: (ChatRepository.SessionMeta) -> Unit,
) {
    // Full-screen column drawn over the chat inside the outer Box, covering the top bar as well.
    Column(Modifier.fillMaxSize().background(StudioColors.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(StudioColors.card).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "会话记录",
                color = StudioColors.ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            IconButton(Lc.x, contentDescription = "收起", onClick = onCollapse)
        }
        // A one-dp line separating the header from the list.
        Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(StudioColors.line))

        // A scrolling Column rather than a lazy list, so every row composes at once.
        Column(
            Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState()),
        ) {
            Column(Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                // Cases are checked in order: an error beats loading, and loading beats empty. A
                // failed refresh therefore shows its message even when an older list exists.
                when {
                    error.isNotEmpty() -> {
                        Text(error, color = StudioColors.muted, fontSize = 13.5.sp,
                            modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Box(
                                Modifier.clip(RoundedCornerShape(999.dp)).background(StudioColors.card)
                                    .border(1.dp, StudioColors.line, RoundedCornerShape(999.dp))
                                    .clickable(onClick = onRetry).padding(horizontal = 16.dp, vertical = 5.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { Text("再试一次", color = StudioColors.accent, fontSize = 13.sp) }
                        }
                    }
                    loading -> Text("翻会话记录…", color = StudioColors.muted, fontSize = 13.5.sp,
                        modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                    // Treats a null list and an empty list the same.
                    sessions.isNullOrEmpty() -> Text("还没有历史会话，说上一句就有了", color = StudioColors.muted,
                        fontSize = 13.5.sp, modifier = Modifier.fillMaxWidth().padding(22.dp), textAlign = TextAlign.Center)
                    else -> {
                        // The indices 0, 1 and 2 match the three titles. Each session is listed
                        // under the title whose index sessionGroup returns, and a group with no
                        // sessions prints no header. A session whose group falls outside 0..2 is
                        // not listed.
                        listOf("今天", "7 天内", "更早").forEachIndexed { gi, gTitle ->
                            val group = sessions.filter { ChatRepository.sessionGroup(it.updatedAt) == gi }
                            if (group.isNotEmpty()) {
                                Text(gTitle, color = StudioColors.muted, fontSize = 12.sp,
                                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
                                group.forEach { su ->
                                    val cur = isSelected(su.id)
                                    // The current session is tinted. Tapping any row, the current
                                    // one included, calls onSelect.
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .background(if (cur) StudioColors.accentSoft else Color.Transparent)
                                            .clickable { onSelect(su.id) }
                                            .padding(start = 16.dp, top = 7.dp, bottom = 7.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Single line with an ellipsis, with a placeholder when
                                        // goal is empty.
                                        Text(
                                            su.goal.ifEmpty { "（没留第一句）" },
                                            color = if (cur) StudioColors.accent else StudioColors.ink,
                                            fontSize = 14.5.sp,
                                            fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // updatedAt is multiplied by 1000 before formatting, so it
                                        // is held in seconds and shortStamp receives milliseconds.
                                        Text(shortStamp(su.updatedAt * 1000), color = StudioColors.muted, fontSize = 12.sp,
                                            modifier = Modifier.padding(horizontal = 10.dp))
                                        // The delete target hands over the whole SessionMeta, not
                                        // only the id.
                                        Box(
                                            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                                                .clickable { onDelete(su) },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Icon(Lc.trash, "删除这场会话", Modifier.size(15.dp), StudioColors.muted)
                                        }
                                    }
                                    // A one-dp divider after each row.
                                    Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(StudioColors.line))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Inbox filter chip: shows the current tag and offers a menu to clear the filter.
@Composable
private fun InboxChip(tag: InboxTag?, onSelect: (InboxTag?) -> Unit) {
    // rememberSaveable keeps the open flag across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) {
            // Shows the tag's name, or the default inbox label when no tag is set.
            Text(tag?.name ?: "收件箱", color = StudioColors.muted, fontSize = 12.sp)
        }
        if (open) {
            // The menu is composed only while open, so expanded is always true. Dismissing it sets
            // open to false, which removes it.
            DropdownMenu(expanded = true, onDismissRequest = { open = false }) {
                // Selecting passes null, which the top bar forwards to chat.setInbox.
                DropdownMenuItem(
                    text = { Text("收件箱（全部）", fontSize = 11.sp) },
                    onClick = { onSelect(null); open = false },
                )
            }
        }
    }
}
