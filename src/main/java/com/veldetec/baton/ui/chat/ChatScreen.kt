package com.veldetec.baton.ui.chat

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.awaitEachGestureHold
import com.veldetec.baton.ui.tasks.StateChip
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.launch

private val SUGGESTIONS = listOf(
    "\u4eca\u5929\u7684\u7b80\u62a5\uff0c\u8bb2\u8bb2\u91cd\u70b9",
    "\u6211\u8ffd\u8e2a\u7684\u80a1\u7968\uff0c\u6709\u65b0\u52a8\u9759\u5417\uff1f",
    "\u5e2e\u6211\u67e5\u67e5\u73b0\u5728\u6709\u4ec0\u4e48\u5927\u4e8b"
)

@Composable
fun ChatScreen(onClose: () -> Unit) {
    val container = StudioApp.container
    val chat = container.chat
    val context = LocalContext.current
    val messages by chat.msgs.collectAsState()
    val busy by chat.busy.collectAsState()
    val streaming by chat.streaming.collectAsState()
    val thinkLabel by chat.thinkLabel.collectAsState()
    val thinkSecs by chat.thinkSecs.collectAsState()
    val err by chat.err.collectAsState()
    val input by chat.input.collectAsState()
    val pendingImg by chat.pendingImg.collectAsState()
    val showSessions by chat.showSessions.collectAsState()
    val sessionList by chat.sessionList.collectAsState()
    val sessionErr by chat.sessionErr.collectAsState()
    val loadingSession by chat.loadingSession.collectAsState()
    val voicePhase by container.voice.phase.collectAsState()
    val voiceSecs by container.voice.elapsedSec.collectAsState()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Warm up the chat context as soon as the screen opens.
    LaunchedEffect(Unit) { chat.prewarmContext() }
    var showPlus by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Full-screen image preview; empty means closed.
    var preview by remember { mutableStateOf("") }

    // Back closes the topmost layer first: plus sheet, image preview, session list, then the screen.
    BackHandler(showPlus) { showPlus = false }
    BackHandler(!showPlus && preview.isNotEmpty()) { preview = "" }
    BackHandler(!showPlus && preview.isEmpty() && showSessions) { chat.showSessions.value = false }
    // The four back handlers have disjoint conditions, so exactly one is enabled at any time and
    // registration order never decides which layer closes.
    BackHandler(!showPlus && preview.isEmpty() && !showSessions) { onClose() }

    var micDenied by remember { mutableStateOf(false) }
    var micToSettings by remember { mutableStateOf(false) }
    // Text input mode; false shows the hold-to-talk pill.
    val editModeState = remember { mutableStateOf(false) }
    var editMode by editModeState
    var spareFlag by remember { mutableStateOf(false) }
    val thinking by chat.thinking.collectAsState()
    var thinkMenu by remember { mutableStateOf(false) }
    // Stop is latched at tap time and released once the turn is no longer busy.
    var stopping by remember { mutableStateOf(false) }
    // Keyed on busy, so stopping is cleared only when busy changes to false; if the turn stays
    // busy after a stop tap, the latch and the dimmed stop button stay put.
    LaunchedEffect(busy) { if (!busy) { stopping = false } }
    var editDraft by remember { mutableStateOf("") }
    val editFocus = remember { FocusRequester() }
    LaunchedEffect(editMode) {
        // requestFocus throws IllegalStateException while the requester is not yet attached to a
        // focusable node; that case is swallowed so switching modes cannot crash, and the field
        // simply is not focused.
        if (editMode) { try { editFocus.requestFocus() } catch (e: IllegalStateException) { } }
    }

    val recording = voicePhase == VoiceRecorder.Phase.Recording
    // When idle, the border colour equals the card colour, so the 2.dp outline only becomes
    // visible while recording.
    val pillBg by animateColorAsState(if (recording) StudioColors.accentSoft else StudioColors.card, label = "pillBg")
    val pillLine by animateColorAsState(if (recording) StudioColors.accentDeep else StudioColors.card, label = "pillLine")
    val transcribing = voicePhase == VoiceRecorder.Phase.Transcribing

    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // A second denial points the user to the system settings instead.
        if (!granted && micDenied) micToSettings = true
        micDenied = !granted
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCameraResult(container, scope, chat, context, result)
    }
    val imagePick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> onGalleryResult(scope, chat, context, uri) }
    // Sending needs either non-blank text or a pending image, no turn in progress, and hasStaffd.
    // Example: input "  " with no image gives false; empty input with an image gives true.
    val canSend = !(input.isBlank() && pendingImg.isEmpty()) && !busy && chat.hasStaffd

    Box(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            // Top bar
            Row(
                Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(Lc.chevronLeft, size = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = { onClose() })
                Text("小元", Modifier.weight(1f).padding(start = 4.dp), color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                val inboxTag by chat.inboxTag.collectAsState()
                InboxChip(inboxTag) { tag -> chat.setInbox(tag) }
                // Stays on "stopping" after the tap until busy drops, even if cancel returns
                // earlier.
                if (chat.hasStaffd && (busy || stopping)) {
                    StateChip(if (stopping) "stopping" else "executing")
                }
                // Session history and new-chat actions are hidden entirely, not just disabled,
                // when hasStaffd is false.
                if (chat.hasStaffd) {
                    IconButton(Lc.list, contentDescription = "会话记录", onClick = { chat.openSessions() })
                    IconButton(Lc.squarePen, contentDescription = "新对话", onClick = { container.chat.dropCurrent() })
                }
            }

            Column(Modifier.weight(1f).imePadding()) {
                // Message timeline
                Box(Modifier.weight(1f)) {
                    // The first callback clears focus before sending so the keyboard closes. The
                    // last one copies text into the input and opens text mode for editing.
                    MessageArea(
                        messages,
                        busy,
                        streaming,
                        thinkLabel,
                        thinkSecs,
                        { focus.clearFocus(); chat.send(it) },
                        { preview = it },
                        { chat.input.value = it; editMode = true }
                    )
                }

                // Input area
                Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp)) {
                    // The microphone hint takes priority over err, so an error is not shown while
                    // the permission hint is up.
                    if (micDenied) {
                        Text(
                            if (!micToSettings) "麦克风没授权，点这里开启"
                            else "到系统设置 → 应用 → 元问 → 麦克风，允许后再按住说话",
                            Modifier.fillMaxWidth().clickable {
                                // In settings mode the tap only hides the hint; the permission
                                // dialog is launched again only before the second denial.
                                if (micToSettings) micDenied = false
                                else micPerm.launch(Manifest.permission.RECORD_AUDIO)
                            }.padding(horizontal = 4.dp, vertical = 6.dp),
                            color = StudioColors.accent, fontSize = 12.5.sp
                        )
                    } else if (err.isNotEmpty()) {
                        ErrorBar(err)
                    }
                    if (!chat.hasStaffd) ErrorBar("你的小元还没上线，暂时聊不了")
                    // An empty string means no pending image, so clearing it is done by writing
                    // "".
                    if (pendingImg.isNotEmpty()) PendingImage(pendingImg, { chat.pendingImg.value = "" }, { preview = it })
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        if (!editMode) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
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
                                            // Keyed on hasStaffd, so the gesture loop restarts
                                            // when it changes; while false the pill handles no
                                            // touches at all.
                                            if (!chat.hasStaffd) return@pointerInput
                                            awaitEachGestureHold(
                                                250L,
                                                { !recording && !transcribing },
                                                {
                                                    if (!recording && !transcribing) {
                                                        // editModeState is passed rather than editMode, so
                                                        // the helper can change the input mode from its own
                                                        // coroutine.
                                                        beginRecording(context, micPerm, container, scope, chat, editModeState)
                                                    }
                                                },
                                                { editMode = true },
                                                { stopAndTranscribe(container, scope, chat, editModeState) }
                                            )
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        if (recording) "正在聆听，松手转文字" else if (transcribing) "转写中…" else "发消息或按住说话…",
                                        color = if (recording) StudioColors.accentDeep else StudioColors.faint,
                                        fontSize = 16.sp
                                    )
                                }
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).clickable(enabled = chat.hasStaffd) {
                                        focus.clearFocus()
                                        // The sheet flag is set from a launched coroutine, after
                                        // focus has already been cleared in this handler.
                                        scope.launch { showPlus = true }
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Lc.plus, "发图片", Modifier.size(26.dp), tint = StudioColors.ink)
                                }
                            }
                        } else {
                            Column(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(StudioColors.card)
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // This field exists only in text mode; the pill row replaces it
                                // otherwise.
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
                                            // The placeholder is checked with isEmpty, not
                                            // isBlank, so typing only spaces hides it. It is drawn
                                            // beneath the inner field.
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
                                    Icon(
                                        Lc.sound, "切换到语音输入",
                                        Modifier.size(24.dp).clickable { editMode = false },
                                        tint = StudioColors.ink
                                    )
                                    Box {
                                        Text(
                                            "深度思考",
                                            Modifier.clickable { thinkMenu = !thinkMenu },
                                            color = if (thinking) Color(0xFF5C56EC) else StudioColors.faint,
                                            fontSize = 15.sp
                                        )
                                        DropdownMenu(expanded = thinkMenu, onDismissRequest = { thinkMenu = false }) {
                                            DropdownMenuItem(
                                                text = { Text("深度思考") },
                                                onClick = {
                                                    chat.thinking.value = !thinking
                                                    thinkMenu = false
                                                }
                                            )
                                        }
                                    }
                                    Spacer(Modifier.weight(1f))
                                    Icon(
                                        Lc.plus, "发图片",
                                        Modifier.size(26.dp).clickable {
                                            focus.clearFocus()
                                            scope.launch { showPlus = true }
                                        },
                                        tint = StudioColors.ink
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    // Exactly one of send or stop shows. When canSend is false and
                                    // nothing is running, the slot stays empty.
                                    if (canSend) {
                                        Box(
                                            Modifier.size(38.dp).clip(CircleShape).background(StudioColors.ink)
                                                .clickable { chat.send(input) },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(Lc.arrowUp, "发送", Modifier.size(24.dp), tint = Color.White)
                                        }
                                    } else if (busy || stopping) {
                                        Box(
                                            Modifier.size(38.dp).clickable(enabled = !stopping, onClickLabel = "停止") {
                                                stopping = true
                                                chat.stopChat()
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

        // The panel is placed after the main column inside the Box, so it draws on top of the chat
        // and input area.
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
        // Tapping the dimmed area outside the sheet closes it.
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
                Box(Modifier.size(36.dp, 4.dp).background(StudioColors.line, RoundedCornerShape(2.dp)))
                Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    PlusTile(Lc.camera, "拍照", Modifier.weight(1f)) {
                        // The sheet is closed before the camera or picker starts, so it is already
                        // gone when the result callback runs.
                        showPlus = false
                        cameraLauncher.launch(container.captureIntent())
                    }
                    PlusTile(Lc.image, "从相册选", Modifier.weight(1f)) {
                        showPlus = false
                        // ImageOnly limits the system picker to images; the chosen uri, or null on
                        // cancel, goes to onPicked.
                        imagePick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
            }
        }
    }

    // Full-screen image preview
    if (preview.isNotEmpty()) {
        // A tap anywhere on the preview closes it, as does the close button and the back handler.
        Box(Modifier.fillMaxSize().background(Color(0xF008090C)).clickable { preview = "" }) {
            AsyncImage(
                model = preview,
                contentDescription = "图片预览",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = 46.dp, end = 12.dp).size(34.dp)
                    .background(Color(0x24FFFFFF), CircleShape).clickable { preview = "" },
                contentAlignment = Alignment.Center
            ) {
                // The close icon is white because it sits over the near-black preview backdrop.
                Icon(Lc.x, "关闭预览", Modifier.size(16.dp), tint = Color.White)
            }
        }
    }
}
