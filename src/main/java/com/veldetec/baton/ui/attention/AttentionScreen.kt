/*
 * Runs the attention screen. It fetches pending decisions, reads the first one aloud, and lets the
 * user answer either by tapping an option or by voice while the page is in the foreground. A
 * hands-free loop records with voice activity detection, transcribes through staffd, drops echoes
 * of the app's own speech, and requires the wake word unless a 30-second awake window is open. It
 * then hands the remaining text to attentionAnswerWithOp. answerWith matches text against the head
 * item's options or a verdict and posts the answer; any other text goes to the fast voice chat,
 * which streams into chatAnswer and a SentenceSpeaker. Lifecycle callbacks pause listening and
 * speech when the page leaves the foreground.
 */
package com.veldetec.baton.ui.attention

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.staffd.AttentionItem
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.staffd.VoiceFastReply
import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.core.voice.CardMatch
import com.veldetec.baton.core.voice.EchoGuard
import com.veldetec.baton.core.voice.Verdict
import com.veldetec.baton.core.voice.VerdictMatch
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.core.voice.WakeWord
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.EmptyCard
import com.veldetec.baton.ui.components.ErrorBar
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.components.HintText
import com.veldetec.baton.ui.components.IconButton
import com.veldetec.baton.ui.components.LinkAction
import com.veldetec.baton.ui.components.OkBar
import com.veldetec.baton.ui.theme.StudioColors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 叫醒后不用再叫「小元」的窗口。 */
private const val AWAKE_MS = 30_000L

/**
 * 需关注：列出等你拍板的事，点选或开口拍板；页面开着时免提——叫「小元」唤醒，
 * 对上头一件的选项就答，对不上就走快车道问小元，边流边念；屏幕常亮，离开即收声。
 */
@Composable
fun AttentionScreen(onClose: () -> Unit) {
    val c = StudioApp.container
    val chat = c.chat
    val staffd = c.stafd
    val voiceOut = c.voiceOut
    val voice = c.voice
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The head of this list is the item that voice answers address. Taps and HOLD reorder it.
    val pending = remember { mutableStateOf<List<AttentionItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val lastAnswer = remember { mutableStateOf("") }
    val changing = remember { mutableStateOf(false) }
    // The awake flag and its deadline, in epoch milliseconds. The loop clears the flag lazily once
    // the deadline has passed.
    val awake = remember { mutableStateOf(false) }
    val awakeUntil = remember { mutableStateOf(0L) }
    val chatAnswer = remember { mutableStateOf("") }
    val chatMore = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    // Set while a fast-chat request runs. It disables the card buttons.
    val busy = remember { mutableStateOf(false) }
    // These two hold the source label and the question that produced the answer, and are shown
    // above chatAnswer.
    val srcLabel = remember { mutableStateOf("") }
    val srcFor = remember { mutableStateOf("") }
    val heard = remember { mutableStateOf("") }
    // Flipped by the lifecycle observer. It gates both the listening loop and the speech hook.
    val pageOn = remember { mutableStateOf(true) }
    // Holds an image URL. While it is non-empty, the full-screen preview is shown and back closes
    // the preview.
    val preview = remember { mutableStateOf("") }
    // Two speakers are kept: this one voices the fast-chat stream, and answerSpeaker voices the
    // chat's formal answers through speechHook. A barge-in stops both.
    val speaker = remember { SentenceSpeaker(voiceOut) { err.value = it } }
    val answerSpeaker = remember { SentenceSpeaker(voiceOut) { err.value = it } }
    val msgs = chat.msgs.collectAsState()
    val thinkLabel = chat.thinkLabel.collectAsState()
    val listState = rememberLazyListState()
    val atBottom = remember { mutableStateOf(true) }
    // Starts from the current permission check. The launcher result updates it, which restarts the
    // hands-free effect keyed on it.
    val micOk = remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micOk.value = it }
    // Each answer is launched in the screen's scope, so a tap returns at once.
    val answer: (String) -> Unit = { op ->
        scope.launch { attentionAnswerWithOp(op, chat, staffd, pending, lastAnswer, changing, awake, awakeUntil, voiceOut, chatAnswer, err, busy, srcLabel, srcFor, speaker, scope, chatMore) }
    }

    // The two handlers are enabled by opposite conditions, so back closes the image preview first
    // and only then closes the screen.
    BackHandler(preview.value.isNotEmpty()) { preview.value = "" }
    BackHandler(preview.value.isEmpty()) { onClose() }

    // 屏幕常亮；离开时摘掉
    DisposableEffect(view) { view.keepScreenOn = true; AttentionScreenKeepAwakeDisposable(view) }
    // 退到后台就不听不念，回来再接着
    val act = ctx as? ComponentActivity
    // If the context is not a ComponentActivity, act is null and no observer is attached.
    DisposableEffect(act) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) pageOn.value = true
            // On pause, current speech stops and any recording is abandoned. The loop then sees
            // pageOn false and polls every 300 ms until resume.
            if (e == Lifecycle.Event.ON_PAUSE) { pageOn.value = false; voiceOut.stopSpeaking(); voice.abandon() }
        }
        act?.lifecycle?.addObserver(observer)
        AttentionScreenObserverDisposable(act, observer)
    }
    // 小元正式回答时边流边念；离开时停念、弃录、摘钩子
    DisposableEffect(Unit) {
        // Formal chat text reaches answerSpeaker only while the page is in the foreground.
        chat.speechHook = { s -> if (pageOn.value) answerSpeaker.feedFull(s) }
        AttentionScreenVoiceDisposable(voiceOut, voice, chat)
    }
    LaunchedEffect(Unit) {
        // Fresh Ref holders are created each time this effect starts and are handed to the
        // collector along with the speaker and state.
        chat.busy.collect(AttentionScreenSpeakerCollector(Ref.BooleanRef(), answerSpeaker, Ref.IntRef(), Ref.ObjectRef<Job?>(),
            this, chat, msgs, pageOn, thinkLabel, voiceOut, chatAnswer, err))
    }
    LaunchedEffect(Unit) { attentionCollectHints(chat, pageOn, voiceOut, chatAnswer, err) }
    // Keyed on the message count, so each new transcript message triggers a scroll.
    LaunchedEffect(msgs.value.size) { scrollToBottom(listState, atBottom) }

    // 拉待拍板；有就念头一件，并醒着等回答
    LaunchedEffect(Unit) {
        // On failure the list stays empty and the message falls back to a fixed text. loading is
        // cleared either way.
        try { pending.value = staffd.fetchAttention() } catch (e: Exception) { err.value = e.message ?: "没拉到待拍板" }
        loading.value = false
        // Only runs when something is pending. It opens the awake window so the user can answer
        // without the wake word, then reads a prompt such as the count "2件等你拍板。" followed by the
        // first item.
        pending.value.firstOrNull()?.let {
            awake.value = true; awakeUntil.value = System.currentTimeMillis() + AWAKE_MS
            reply(voiceOut, chatAnswer, err, "${pending.value.size}件等你拍板。" + cardPrompt(it))
        }
        // The permission is requested after the fetch. Granting it flips micOk, which starts the
        // loop below.
        if (!micOk.value) micPerm.launch(Manifest.permission.RECORD_AUDIO)
    }

    // 免提：念的时候听插话；不念时录一句（静音自停），转写，去回声，认唤醒词，再交给 answerWith
    LaunchedEffect(micOk.value) {
        // The effect restarts whenever micOk changes, so a grant made later starts listening
        // without reopening the screen.
        if (!micOk.value) return@LaunchedEffect
        while (isActive) {
            // The window expiry is checked once per iteration, before each recording.
            if (awake.value && System.currentTimeMillis() > awakeUntil.value) awake.value = false
            if (!pageOn.value) { delay(300); continue }
            // While speech is playing, the loop listens for an interruption. A false result just
            // goes round again; a true result stops both speakers and falls through to record the
            // user.
            if (!voiceOut.idle.value) {
                if (!voiceOut.listenForBargeIn()) continue
                speaker.stop(); answerSpeaker.stop()
            }
            voice.start(vad = true)
            // Suspends until the recorder leaves the Recording phase, that is, until voice
            // activity detection ends the take or recording fails.
            voice.phase.first { it != VoiceRecorder.Phase.Recording }
            // A microphone that fails to start ends the loop for good, leaving tap-only answers.
            if (voice.initFailed.value) { err.value = "麦克风打不开，只能点选"; break }
            val wav = voice.stop()
            // A take with no audio, or without detected speech, is dropped silently.
            if (wav == null || !voice.speechDetected.value) continue
            // Partial transcripts stream into heard as they arrive. A failed transcription shows
            // its message and the loop continues.
            val text = try { staffd.transcribeWavStream(wav) { heard.value = it } } catch (e: Exception) { err.value = e.message ?: "没听清"; continue }
            heard.value = text
            val now = System.currentTimeMillis()
            // Text matching something the app recently said is treated as its own voice picked up
            // by the microphone and ignored.
            if (text.isBlank() || EchoGuard.isEcho(voiceOut.recentSays(), now, text)) continue
            val woke = WakeWord.hasWakeInHead(text)
            // 没叫小元、也不在醒着的窗口里：不是对我说的
            if (!woke && !(awake.value && now < awakeUntil.value)) continue
            // Only a wake-word sentence has the wake words stripped. Inside the awake window, the
            // whole text is taken as the answer.
            val op = if (woke) WakeWord.stripWakes(text) else text
            // Saying only the wake word extends the window and replies "我在" without answering
            // anything.
            if (op.isBlank()) {
                awake.value = true; awakeUntil.value = now + AWAKE_MS
                reply(voiceOut, chatAnswer, err, "我在"); continue
            }
            // Called inline rather than launched, so the next sentence is not recorded until this
            // answer, including a fast-chat stream, is handled.
            attentionAnswerWithOp(op, chat, staffd, pending, lastAnswer, changing, awake, awakeUntil, voiceOut, chatAnswer, err, busy, srcLabel, srcFor, speaker, scope, chatMore)
        }
    }

    Column(Modifier.fillMaxSize().background(StudioColors.bg)) {
        Box(Modifier.fillMaxWidth().background(StudioColors.card).statusBarsPadding().padding(horizontal = 4.dp, vertical = 5.dp)) {
            IconButton(Lc.chevronLeft, Modifier.align(Alignment.CenterStart), iconSize = 22.dp, tint = StudioColors.ink, contentDescription = "返回", onClick = onClose)
            Text("需关注", Modifier.align(Alignment.Center), color = StudioColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(StudioColors.line))
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            item {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                    if (loading.value) HintText("正在拉取…")
                    else if (pending.value.isEmpty()) EmptyCard("没有等你拍板的事")
                    // Buttons are disabled while fast chat runs. A tap moves the tapped card to
                    // the head, because answerWith always answers the head item.
                    for (a in pending.value) AttentionCard(a, !busy.value) { op ->
                        // 点哪件答哪件：先把它挪到头一件
                        pending.value = listOf(a) + (pending.value - a); answer(op)
                    }
                    if (lastAnswer.value.isNotEmpty()) OkBar("已答 · ${lastAnswer.value}")
                    // The hint reflects, in order of priority: missing permission, then the awake
                    // window, then the wake-word prompt.
                    HintText(if (!micOk.value) "没有麦克风权限，只能点选" else if (awake.value) "醒着，直接说就行" else "叫一声「小元」再说", Modifier.padding(top = 6.dp))
                    if (heard.value.isNotEmpty()) HintText("听到：${heard.value}")
                    if (chatAnswer.value.isNotEmpty()) {
                        if (srcLabel.value.isNotEmpty()) HintText("${srcLabel.value} · ${srcFor.value}", Modifier.padding(top = 6.dp), size = 12)
                        Text(chatAnswer.value, color = StudioColors.ink, fontSize = 15.sp)
                        if (chatMore.value.isNotEmpty()) HintText(chatMore.value)
                    }
                    if (err.value.isNotEmpty()) ErrorBar(err.value)
                }
            }
            // The placeholder item is added only when the helper reports no transcript messages.
            if (!voiceTranscriptHasCount(msgs.value.size)) item(content = voiceEmptyItem)
            val list: List<Any?> = msgs.value
            // The messages are handed to the helpers as List<Any?>, with item keys derived from
            // the index.
            items(list.size, key = VoiceTranscriptKey({ i, _ -> i }, list), contentType = VoiceTranscriptContentType(list)) { i ->
                VoiceTranscriptItem(this, i, list, { preview.value = it.image.orEmpty() }) { m ->
                    answer("这条监控命中情况怎么样：${m.hit?.title.orEmpty()}")
                }
            }
        }
    }
    // Drawn after the Column so it covers the whole screen. Tapping anywhere clears the URL and
    // closes it.
    if (preview.value.isNotEmpty()) {
        Box(Modifier.fillMaxSize().background(StudioColors.brand).clickable { preview.value = "" }) {
            AsyncImage(preview.value, "图片预览", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

/** 一件待拍板：标题、说明、选项（没有选项给 行 / 不行）。 */
@Composable
private fun AttentionCard(a: AttentionItem, enabled: Boolean, onPick: (String) -> Unit) {
    // Clipping comes before the background, so the card colour follows the 12 dp rounded corners.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(StudioColors.card).padding(12.dp)) {
        Text(a.title, color = StudioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (a.detail.isNotEmpty()) HintText(a.detail)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An item without options still gets the two fixed choices "行" and "不行", which are
            // passed as the answer text.
            for (o in a.options.ifEmpty { listOf("行", "不行") }) GhostButton(o, enabled = enabled) { onPick(o) }
        }
    }
}

/** 转写为空时的占位。 */
@Composable
internal fun VoiceEmptyState() {
    HintText("和小元说过的话会记在这里", Modifier.fillMaxWidth().padding(24.dp))
}

private val voiceEmptyItem: @Composable LazyItemScope.() -> Unit = {
    VoiceEmptyState()
}

/** 转写里的一条：用户靠右、小元靠左；带图可点开，监控命中可追问。 */
@Composable
internal fun FlowMsgRow(msg: ChatRepository.ChatMsg, onOpenImage: (ChatRepository.ChatMsg) -> Unit, onHitAsk: (ChatRepository.ChatMsg) -> Unit) {
    // Only role "user" counts as the user's own message. Every other role is drawn on the left as
    // the assistant.
    val mine = msg.role == "user"
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (msg.text.isNotBlank()) Text(msg.text, Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (mine) StudioColors.userBubble else StudioColors.card).padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (msg.bad) StudioColors.bad else StudioColors.ink, fontSize = 15.sp)
        // The thumbnail is a 120 dp centre crop. Clicking passes the whole message, and the caller
        // opens its image URL.
        msg.image?.let { AsyncImage(it, "图片", Modifier.padding(top = 4.dp).size(120.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenImage(msg) }, contentScale = ContentScale.Crop) }
        if (msg.hit != null) LinkAction("问问这条命中", Modifier.padding(top = 4.dp)) { onHitAsk(msg) }
    }
}

/** 念一件待拍板：标题 + 可选项。 */
private fun cardPrompt(a: AttentionItem) = a.title + if (a.options.isEmpty()) "" else "。可以说：" + a.options.joinToString("，或者")

/** 说一句并显示在屏上；念不出去（引擎没就绪）就提示先看字，主人关了播报不提示。 */
internal fun reply(voiceOut: AppVoice, chatAnswer: MutableState<String>, err: MutableState<String>, text: String) {
    // The text is shown even when speech fails, so the user can still read it.
    chatAnswer.value = text
    // The error is shown only when voice output is enabled, so a user who turned off speech is not
    // warned.
    if (!voiceOut.say(text) && voiceOut.enabled) err.value = "语音引擎没就绪，先看字"
}

/** 取前 n 句（按 。！？ 断）；不足 n 句原样返回。 */
internal fun speakHead(text: String, n: Int): String {
    // end tracks the position just after the last sentence terminator found. Each search starts
    // there.
    var end = 0
    repeat(n) {
        val i = text.indexOfAny(charArrayOf('。', '！', '？'), end)
        // Fewer than n terminators returns the whole text. For example, "好。下一件？还有" with n = 3 is
        // returned unchanged.
        if (i < 0) return text
        end = i + 1
    }
    // With n = 2, the same text yields "好。下一件？". With n = 0, the loop never runs and the result is
    // empty.
    return text.substring(0, end)
}

/**
 * 处理一句话：有待拍板的，先按选项 / 表态对上头一件去答（说「改」就等下一句改法）；
 * 对不上就走快车道问小元，边流边念，接续它的会话；要细办就转给小元正式去办。
 */
internal suspend fun answerWith(
    chat: ChatRepository,
    staffd: StaffdClient,
    pending: MutableState<List<AttentionItem>>,
    lastAnswer: MutableState<String>,
    changing: MutableState<Boolean>,
    awake: MutableState<Boolean>,
    awakeUntil: MutableState<Long>,
    voiceOut: AppVoice,
    chatAnswer: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    srcLabel: MutableState<String>,
    srcFor: MutableState<String>,
    speaker: SentenceSpeaker,
    scope: CoroutineScope,
    chatMore: MutableState<String>,
    op: String,
) {
    // Clears the error from the previous sentence before handling this one.
    err.value = ""
    // 说过话就续上醒着的窗口
    awake.value = true; awakeUntil.value = System.currentTimeMillis() + AWAKE_MS
    // Voice and taps only ever answer the first pending item.
    val head = pending.value.firstOrNull()
    if (head != null) {
        // A non-null result is the option text that the spoken words were matched to.
        val picked = CardMatch.selectOption(op, head.options)
        // While a change is pending, any sentence is taken as the change itself. A matched option
        // means GO. Otherwise a verdict phrase is tried, then a yes/no reading against the item's
        // title and detail.
        val verdict = when {
            changing.value -> Verdict.CHANGE
            picked != null -> Verdict.GO
            else -> VerdictMatch.of(op) ?: CardMatch.polar(op, head.title, head.detail)
        }
        // The first CHANGE only sets changing and asks how to change. On the next sentence
        // changing is already true, so this is skipped and the sentence is posted as the answer.
        if (verdict == Verdict.CHANGE && !changing.value) { changing.value = true; reply(voiceOut, chatAnswer, err, "要怎么改？直接说"); return }
        // HOLD rotates the head item to the end and answers nothing.
        if (verdict == Verdict.HOLD) { pending.value = pending.value.drop(1) + head; reply(voiceOut, chatAnswer, err, "好，先放着"); return }
        // A null verdict falls through to the fast voice chat below.
        if (verdict != null) {
            // The answer is the matched option, or else the raw sentence. The verdict is sent as
            // its lower-case name.
            val answer = picked ?: op
            try { staffd.answerAttention(head.id, answer, verdict.name.lowercase()) } catch (e: Exception) {
                // 多半已在别处答过：报错并重拉
                err.value = e.message ?: "没答上"
                // The refetch runs in the background, and runCatching discards its failure.
                // changing stays as it was.
                scope.launch { runCatching { pending.value = staffd.fetchAttention() } }
                return
            }
            // A successful post ends any pending change.
            changing.value = false
            lastAnswer.value = "${head.title}：$answer"
            // Removes the answered item locally, then prompts for the next one, or says that
            // everything is decided.
            pending.value = pending.value - head
            reply(voiceOut, chatAnswer, err, pending.value.firstOrNull()?.let { "好。下一件，" + cardPrompt(it) } ?: "好，都拍完了")
            return
        }
    }
    // Starting a fast-chat turn resets the speaker and clears the previous answer and extra text.
    busy.value = true; speaker.reset(); chatAnswer.value = ""; chatMore.value = ""
    srcLabel.value = "快答"; srcFor.value = op
    try {
        // Sends the question with the current session, the last three turns and the current
        // context. Each streamed delta is appended and the whole text so far is fed to the
        // speaker; the second callback fills chatMore.
        val r = staffd.voiceFastChat(op, chat.currentSid, chat.recentTurns(3), chat.contextNow(),
            { d -> chatAnswer.value += d; speaker.feedFull(chatAnswer.value) }, { chatMore.value += it })
        // Answer flushes the speaker and continues that session. Escalate stops the stream voice,
        // speaks a hand-off line, then adopts the session and sends the question to the formal
        // chat, whose reply arrives through speechHook. Busy just speaks the server's message.
        when (r) {
            is VoiceFastReply.Answer -> { speaker.end(); chat.adoptSid(r.sid) }
            is VoiceFastReply.Escalate -> {
                speaker.stop(); srcLabel.value = "转给小元"
                reply(voiceOut, chatAnswer, err, r.say.ifBlank { "这事得细办，我去办" })
                chat.adoptSid(r.sid); chat.send(op)
            }
            is VoiceFastReply.Busy -> reply(voiceOut, chatAnswer, err, r.message)
        }
    } catch (e: Exception) {
        // A failed stream stops any half-spoken sentence and shows the error.
        speaker.stop(); err.value = e.message ?: "快车道断了，再试一次"
    } finally {
        // busy is cleared on every path, so the cards become tappable again.
        busy.value = false
    }
}
