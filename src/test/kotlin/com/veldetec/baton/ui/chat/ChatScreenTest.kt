/*
 * Drives the chat screen under Robolectric against the stub servers, logging in before each test
 * and composing ChatScreen beside ConfirmHost so confirmation dialogs render too. Tests act
 * through the UI (typing, press-and-hold voice, image pickers, menus, cards), then poll visible
 * text or the chat repository's state (msgs, busy, currentSid, loadingSession, sessionList) with
 * 60-second waits. The stub answers each message by echoing its text inside a fixed reply, which
 * sayAndWait uses to tell that a turn has finished. StaffdStub.stepMs paces the stub's streaming;
 * some tests slow it, and it is reset to 80 after every test. Some tests skip the network and
 * append cards straight into chat.msgs.
 */
package com.veldetec.baton.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.staffd.InboxTag
import com.veldetec.baton.data.ChatRepository.ChatMsg
import com.veldetec.baton.data.ChatRepository.HabitCard
import com.veldetec.baton.data.ChatRepository.MonitorHit
import com.veldetec.baton.data.ChatRepository.TaskCard
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.theme.StudioTheme
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat with 小元 (H1–H17, A22) on the stub servers: ChatScreen composed with StudioApp.container. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * A plain compose rule with no activity class; setContent supplies whatever hosts the screen.
     */
    @get:Rule val rule = createComposeRule()
    /**
     * c and chat are getters, so every access reads StudioApp.container as it is at that moment
     * rather than a value captured when the test object was built.
     */
    private val c get() = StudioApp.container
    private val chat get() = c.chat
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base-36 of System.nanoTime, fixed for this test instance; it is appended to sent text so
     * substring matches cannot hit messages or sessions that earlier tests left on the shared
     * stub.
     */
    private val tag = System.nanoTime().toString(36)
    /**
     * Set only inside show() from LocalContext, so it must not be read before show() runs; h4
     * shadows it to intercept started activities.
     */
    private lateinit var host: Activity

    /**
     * runBlocking makes setUp wait until login has finished, so every test composes the screen
     * already signed in.
     */
    @Before fun setUp() = runBlocking {
        Stubs.start()
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
    }

    /**
     * stepMs lives on the shared stub object, so a slowed value would otherwise carry into the
     * next test.
     */
    @After fun tearDown() { StaffdStub.stepMs = 80 }

    private fun show() = rule.setContent { host = LocalContext.current as Activity; StudioTheme { ChatScreen(onClose = {}); ConfirmHost() } }
    /**
     * Uses the plural finder so zero matches yields false instead of the exception a single-node
     * finder would throw.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = rule.waitUntil(60_000) { has(t) }
    /**
     * Waits on the repository's busy flag rather than on UI text, so it also covers replies that
     * add no new visible text.
     */
    private fun waitIdle() = rule.waitUntil(60_000) { !chat.busy.value }
    private fun userTexts() = chat.msgs.value.filter { it.role == "user" }.map { it.text }
    /**
     * If the text-input placeholder is not shown, the screen is in voice mode, so it switches to
     * text first; it then types into the only set-text node and taps send.
     */
    private fun say(t: String) {
        if (!has("发消息…")) rule.onNodeWithContentDescription("切换到文字输入").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(t)
        rule.onNodeWithContentDescription("发送").performClick()
    }
    /**
     * Waiting for the echoed reply and then for busy to clear keeps the next message from being
     * queued behind a reply still running.
     */
    private fun sayAndWait(t: String) { say(t); waitText("收到：「$t」"); waitIdle() }
    /**
     * Assigns a new list rather than changing the old one, so the StateFlow sees a different value
     * and emits.
     */
    private fun seed(m: ChatMsg) { chat.msgs.value = chat.msgs.value + m }
    /**
     * Picks, among all nodes carrying the action description, the one whose vertical center is
     * nearest the anchor text's center: with the anchor at y=300 and buttons at 120, 290 and 460,
     * the one at 290 is chosen. It then clicks by semantics id, since the description alone
     * matches several rows.
     */
    private fun clickNear(anchor: String, action: String) {
        val y = rule.onNodeWithText(anchor, substring = true).fetchSemanticsNode().boundsInRoot.center.y
        val node = rule.onAllNodesWithContentDescription(action).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
        rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performClick()
    }

    /**
     * stepMs 400 slows the stub enough that the thinking label is on screen before the reply
     * streams in; the user's text must already show while that label is up.
     */
    @Test fun h1_sendStreamsTheReplyAfterTheThinkingLabel() {
        StaffdStub.stepMs = 400
        show(); say("你好$tag")
        waitText("小元正在想")
        assertTrue(has("你好$tag"))
        waitText("收到：「你好$tag」。我是替身小元")
        rule.waitUntil(60_000) { !has("小元正在想") }
        // 服务器回放了这句，它就不再算待发
        rule.waitUntil(60_000) { chat.msgs.value.none { it.pending } }
    }

    /**
     * stepMs 1500 keeps the reply running long enough to press stop; a non-empty currentSid shows
     * the server has opened the session.
     */
    @Test fun h2_stopEndsTheRunningReply() {
        StaffdStub.stepMs = 1500
        show(); say("讲个长故事$tag")
        rule.waitUntil(60_000) { chat.currentSid.isNotEmpty() }
        // The stop control is found by the label on its click action, not by text or content
        // description.
        rule.onNode(SemanticsMatcher("stop") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "停止" }).performClick()
        waitText("好，先停在这儿。")
        waitIdle()
        assertTrue(!has("我是替身小元"))
        // The session id is kept so that, after starting a new chat and reopening this one from
        // history, the test can confirm the right session loaded and still takes a new turn at
        // normal speed.
        val sid = chat.currentSid
        StaffdStub.stepMs = 80
        rule.onNodeWithContentDescription("新对话").performClick()
        rule.onNodeWithContentDescription("会话记录").performClick()
        waitText("讲个长故事$tag")
        rule.onNodeWithText("讲个长故事$tag").performClick()
        rule.waitUntil(60_000) { chat.currentSid == sid && !chat.loadingSession.value }
        sayAndWait("写封邮件问候客户$tag")
    }

    @Test fun h3_spokenVerdictConfirmsOrDropsThePendingCard() {
        // Sets the transcript the stub will return, presses the input, advances the clock 400 ms,
        // waits until the recorder reports at least one second, then releases on the listening
        // label.
        fun speak(w: String) {
            StaffdStub.nextTranscript = w
            rule.onNodeWithText("发消息或按住说话…").performTouchInput { down(center) }
            rule.mainClock.advanceTimeBy(400)
            rule.waitUntil(60_000) { c.voice.elapsedSec.value >= 1 }
            rule.onNodeWithText("正在聆听，松手转文字").performTouchInput { up() }
        }
        // Granting RECORD_AUDIO on the application shadow lets the voice path start without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show(); sayAndWait("写封邮件甲$tag")
        rule.onNodeWithContentDescription("切换到语音输入").performClick()
        speak("好的")
        waitText("已发出")
        // The stub stores the verdict per card id; the id comes from the first message carrying an
        // exec card.
        assertEquals("confirm", StaffdStub.users[Accounts.USER_ID]!!.cards[chat.msgs.value.first { it.exec != null }.exec!!.id])
        sayAndWait("写封邮件乙$tag")
        rule.onNodeWithContentDescription("切换到语音输入").performClick()
        speak("算了")
        waitText("已取消")
        // After the spoken cancel, the text box must be empty, so the spoken word is not left
        // behind as a draft.
        assertEquals("", chat.input.value)
    }

    @Test fun h4_galleryAndCameraImagesAreAttachedAndShownFromDataUrls() {
        // The decoded bytes are written to a cache file whose file Uri is handed back as the
        // gallery result.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)
        val f = File(app.cacheDir, "pick.png").apply { writeBytes(png) }
        show()
        val activity = shadowOf(host)
        rule.onNodeWithContentDescription("发图片").performClick()
        rule.onNodeWithText("从相册选").performClick()
        // Takes the picker intent the screen launched; receiveResult then returns the file Uri as
        // if the user had chosen it.
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The picked file must become a data: URL in pendingImg before sending, and that URL is
        // what the sent user message carries.
        rule.waitUntil(60_000) { chat.pendingImg.value.startsWith("data:image/") }
        rule.onNodeWithContentDescription("待发送的图片").assertExists()
        say("看图$tag")
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("发的图片").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(chat.msgs.value.single { it.role == "user" }.image!!.startsWith("data:image/"))
        waitIdle()

        // For the camera only the launched intent is checked: it must be ACTION_IMAGE_CAPTURE with
        // an output Uri under the app's package plus ".files" authority; no photo result is
        // delivered.
        rule.onNodeWithContentDescription("发图片").performClick()
        rule.onNodeWithText("拍照").performClick()
        val shot = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://${app.packageName}.files", "${out.scheme}://${out.authority}")
    }

    /**
     * Covers leaving a session, reopening it from history with its messages reloaded, and deleting
     * it through the row's own delete button plus the confirm dialog.
     */
    @Test fun h5_sessionsListSwitchDeleteAndNewChat() {
        show(); sayAndWait("第一场$tag")
        val sid = chat.currentSid
        rule.onNodeWithContentDescription("新对话").performClick()
        waitText("你的小元已上线")
        rule.onNodeWithContentDescription("会话记录").performClick()
        waitText("第一场$tag")
        rule.onNodeWithText("第一场$tag").performClick()
        rule.waitUntil(60_000) { chat.currentSid == sid && !chat.loadingSession.value }
        waitText("收到：「第一场$tag」")
        rule.onNodeWithContentDescription("新对话").performClick()
        rule.onNodeWithContentDescription("会话记录").performClick()
        waitText("第一场$tag")
        clickNear("第一场$tag", "删除这场会话")
        rule.onNodeWithText("删除").performClick()
        // sessionList may be null, so the comparison with true keeps the wait going until a list
        // arrives that lacks the session.
        rule.waitUntil(60_000) { chat.sessionList.value?.none { it.id == sid } == true }
        rule.waitUntil(60_000) { !has("第一场$tag") }
    }

    @Test fun h5_sessionsAreListedUnderTheirDay() {
        show(); sayAndWait("上周$tag")
        val u = StaffdStub.users[Accounts.USER_ID]!!
        // Moves the first session's update time back 8 days (8 × 86,400 = 691,200 seconds), under
        // the user object's lock because stub server threads use the same object.
        synchronized(u) { u.sessions[chat.currentSid]!!.updated -= 8 * 86_400 }
        rule.onNodeWithContentDescription("新对话").performClick()
        sayAndWait("今天$tag")
        rule.onNodeWithContentDescription("新对话").performClick()
        rule.onNodeWithContentDescription("会话记录").performClick()
        waitText("上周$tag")
        fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
        // Expected top-to-bottom order: the today header, today's session, the earlier header,
        // then last week's session.
        assertTrue(top("今天") < top("今天$tag") && top("今天$tag") < top("更早") && top("更早") < top("上周$tag"))
    }

    /**
     * The inbox tag is set directly; tapping the chip opens a chooser, and picking the all-inbox
     * entry must clear the tag to null.
     */
    @Test fun h6_inboxChipShowsTheProjectAndClears() {
        show(); sayAndWait("归档$tag")
        chat.setInbox(InboxTag("p-$tag", "项目$tag"))
        waitText("项目$tag")
        rule.onNodeWithText("项目$tag").performClick()
        rule.onNodeWithText("收件箱（全部）").performClick()
        waitText("收件箱")
        assertNull(chat.inboxTag.value)
    }

    /**
     * The menu item's subtitle shows the current state, so tapping the off entry turns thinking on
     * and tapping the on entry turns it off again.
     */
    @Test fun h7_deepThinkingTogglesFromTheMenu() {
        show()
        rule.onNodeWithContentDescription("切换到文字输入").performClick()
        rule.onNodeWithText("深度思考").performClick()
        rule.onNodeWithText("已关闭 · 跑得更快").performClick()
        assertTrue(chat.thinking.value)
        rule.onNodeWithText("深度思考").performClick()
        rule.onNodeWithText("已开启 · 仍限预算").performClick()
        assertTrue(!chat.thinking.value)
    }

    /**
     * Email cards: the confirm button must lead to the sent status, and the decline button to the
     * cancelled status.
     */
    @Test fun h8_emailCardConfirmAndCancel() {
        show(); sayAndWait("发邮件甲$tag")
        rule.onNodeWithText("确认发送").performClick()
        waitText("已发出")
        sayAndWait("发邮件乙$tag")
        rule.onNodeWithText("不发了").performClick()
        waitText("已取消")
    }

    @Test fun h9_monitorCardConfirmAndCancel() {
        show(); sayAndWait("帮我监控甲$tag")
        rule.onNodeWithText("上线").performClick()
        waitText("已上线，盯着的都在「订阅与追踪」")
        // 等替身答完这句确认再说下一句（这句刚进消息列表时还没置忙）
        rule.waitUntil(60_000) { chat.msgs.value.any { it.role == "assistant" && it.text.contains("「__monitor_confirmed__") } && !chat.busy.value }
        sayAndWait("帮我监控乙$tag")
        rule.onNodeWithText("暂不").performClick()
        waitText("已取消")
    }

    /**
     * A habit card is seeded without any server turn; confirming it must send the confirm word as
     * a user message and mark the card confirmed.
     */
    @Test fun h10_habitCardConfirmSendsTheAnswer() {
        show()
        seed(ChatMsg("assistant", "以后周报都抄送老板", 1, habit = HabitCard("cc", "以后周报都抄送老板$tag")))
        waitText("惯例提议 · 待你确认")
        rule.onNodeWithText("确认").performClick()
        rule.waitUntil(60_000) { "确认" in userTexts() }
        assertEquals("confirmed", chat.msgs.value.first { it.habit != null }.habit!!.status)
    }

    /**
     * stepMs 400 keeps the first reply running while the hit card's button is tapped twice; the
     * question must be sent only once, after the running reply ends.
     */
    @Test fun h11_h17_hitQuestionIsQueuedWhileBusyAndSentOnce() {
        StaffdStub.stepMs = 400
        show()
        seed(ChatMsg("assistant", "监控命中", 1, hit = MonitorHit("fp-$tag", "t", "新品种", "上期所", "新合约$tag", "", "", "", "")))
        say("先问一句$tag")
        rule.waitUntil(60_000) { chat.busy.value }
        rule.onNodeWithText("交给小元核查").performClick()
        rule.onNodeWithText("交给小元核查").performClick()
        val q = "这条监控命中情况怎么样：新合约$tag"
        waitText("收到：「$q」")
        waitIdle()
        // The replies push the card out of view, so the scrollable list is scrolled back to it
        // before a third tap, which must still leave exactly one copy of the question.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("交给小元核查"))
        rule.onNodeWithText("交给小元核查").performClick()
        rule.mainClock.advanceTimeBy(500)
        assertEquals(1, userTexts().count { it == q })
    }

    /**
     * The task card's button must set Shell.agentSession to the card's session id with the fixed
     * cloud-task project name.
     */
    @Test fun h12_taskCardOpensTheAgentSession() {
        show()
        seed(ChatMsg("assistant", "已转入任务", 1, task = TaskCard("s-task-$tag", "p1", "", "整理周报")))
        rule.onNodeWithText("查看任务").performClick()
        assertEquals("s-task-$tag", Shell.agentSession.value?.sid)
        assertEquals("云端任务", Shell.agentSession.value?.projectName)
    }

    @Test fun h13_emptyStateChipSendsTheSuggestion() {
        show()
        waitText("你的小元已上线")
        // The suggestion chip is taken as the first clickable node with text whose top lies below
        // the bottom of the empty-state slogan; its own text is what must be sent.
        val top = rule.onNodeWithText("把工作交给我，时间还给你").fetchSemanticsNode().boundsInRoot.bottom
        val chip = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.top > top && it.config.getOrNull(SemanticsProperties.Text) != null }
        val text = chip.config[SemanticsProperties.Text].joinToString("")
        rule.onNode(SemanticsMatcher("id ${chip.id}") { it.id == chip.id }).performClick()
        rule.waitUntil(60_000) { text in userTexts() }
    }

    /**
     * Long-press opens a menu whose copy entry must put exactly the message text on the system
     * clipboard.
     */
    @Test fun h14_longPressCopiesTheMessage() {
        show(); sayAndWait("复制我$tag")
        rule.onNodeWithText("复制我$tag").performTouchInput { longClick() }
        rule.onNodeWithText("复制").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("复制我$tag", clip?.getItemAt(0)?.text.toString())
    }

    @Test fun h15_contextIsPrewarmedOnOpen() {
        show()
        // contextNow is read right after composing; the assertion message is the context itself.
        val ctx = runBlocking { chat.contextNow() }
        assertTrue(ctx, ctx.isNotEmpty())
    }

    /**
     * Clearing msgs then calling restore must reload the saved chat; after wipeLocal the empty
     * state shows and a second restore finds nothing.
     */
    @Test fun h16_savedChatRestoresAndWipes() {
        show(); sayAndWait("记住我$tag")
        chat.msgs.value = emptyList()
        chat.restore()
        waitText("记住我$tag")
        chat.wipeLocal()
        waitText("你的小元已上线")
        chat.restore()
        assertTrue(chat.msgs.value.isEmpty())
    }
}
