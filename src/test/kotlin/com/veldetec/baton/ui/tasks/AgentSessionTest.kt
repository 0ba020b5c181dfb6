/*
 * Tests the agent session screen against the stub servers. AgentSessionScreen is composed from
 * Shell.agentSession, so setting that ref opens, switches or closes the screen. Most tests start
 * from a new draft, send the first message and wait for the session id to appear. They then follow
 * the timeline as StaffdStub steps through a run at the pace set by stepMs. Results are checked on
 * screen and against the stub's events, the deliverables and the local accept, queue and template
 * stores. tearDown clears the screen and waits until no stub session is busy, so no run spills
 * into the next test.
 */
package com.veldetec.baton.ui.tasks

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.theme.StudioTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Agent session (C1–C18) on the stub servers: AgentSessionScreen follows Shell.agentSession like AppRoot. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AgentSessionTest.MainLooperToast::class])
class AgentSessionTest {
    /** 测试里协程挂起后在 IO 线程上续跑（真机回到主线程），Toast 借主线程的 Looper。 */
    @Implements(Toast::class)
    class MainLooperToast : ShadowToast() {
        /**
         * Returns the Looper passed in, or the main Looper when none is given.
         */
        @Implementation protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.getMainLooper()
    }
    private val rule = createComposeRule()
    /**
     * The compose rule joins the test only through this chain.
     */
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    /**
     * Stub data persists across tests, so goals and project names carry this per-instance tag.
     */
    private val tag = System.nanoTime().toString(36)

    /**
     * Every test logs in fresh and runs the stub at a 300 ms step unless it sets its own pace.
     */
    @Before fun setUp() = runBlocking {
        Stubs.start()
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
        StaffdStub.stepMs = 300
    }
    @After fun tearDown() {
        // 界面先退场（事件流随之断开），等替身上没跑完的轮次跑完，主线程把积下的事处理掉
        Shell.agentSession.value = null; StaffdStub.stepMs = 80
        // Waits on every stub user, not only this account, until no session is busy.
        rule.waitUntil(60_000) { StaffdStub.users.values.none { u -> u.sessions.values.any { it.busy } } }
        rule.waitForIdle()
    }

    /** 新建项目，打开（sid 空 = 新任务草稿）。 */
    private fun open(sid: String = "", project: String = ""): AgentSessionRef {
        // With no project given a fresh one is created, so each test gets its own project and
        // sessions.
        val pid = project.ifEmpty { runBlocking { c.stafd.createProject("项目$tag", "cloud", "", "", "") }.id }
        Shell.agentSession.value = AgentSessionRef(sid, pid, "项目$tag", "")
        // The screen follows Shell.agentSession, so setting it to null in tearDown removes the
        // screen as AppRoot would.
        rule.setContent { StudioTheme { Shell.agentSession.collectAsState().value?.let { AgentSessionScreen(it) } } }
        return Shell.agentSession.value!!
    }
    /**
     * Throws once the session ref is cleared; it is empty until the first message creates a
     * session.
     */
    private val sid get() = Shell.agentSession.value!!.sid
    private fun has(t: String, sub: Boolean = true) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** 等 [t] 出现；时间线只排出看得见的行，不在眼前就把列表滚过去找。 */
    private fun waitText(t: String, sub: Boolean = true) = rule.waitUntil(60_000) {
        // Returns at once when the text is composed; otherwise it tries to scroll the one list
        // with a scroll-to-index action to a matching row. A missing or ambiguous list just fails
        // that poll.
        has(t, sub) || runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t, substring = sub)) }.isSuccess && has(t, sub)
    }
    private fun waitGone(t: String) = rule.waitUntil(60_000) { !has(t) }
    // 时间线里的行可能只露出一半，点它的语义动作而不是坐标
    private fun click(t: String) { waitText(t); rule.onAllNodesWithText(t).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Criteria go into the first text field; if the typing toggle is showing it is pressed, then
     * the message goes into the last field and is sent.
     */
    private fun say(text: String, criteria: String = "") {
        if (criteria.isNotEmpty()) rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(criteria)
        if (rule.onAllNodesWithContentDescription("打字").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithContentDescription("打字").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }
    /**
     * Reads the session's events from the server through c.stafd; only the first part of the
     * returned pair is used.
     */
    private fun events() = runBlocking { c.stafd.fetchAgentSession(sid).first }
    /**
     * The first message creates the session, so the wait on a non-empty sid comes before the wait
     * for the stub's echo.
     */
    private fun runTask(goal: String, criteria: String = "") { say(goal, criteria); rule.waitUntil(60_000) { sid.isNotEmpty() }; waitText("收到：「$goal」") }
    private fun plus(tile: String) { rule.onNodeWithContentDescription("加图片或拆子任务").performClick(); rule.onNodeWithText(tile).performClick() }
    private fun brainMenu(item: String) { rule.onNodeWithContentDescription("任务大脑").performClick(); click(item) }
    /**
     * Counts nodes with the description, which is zero when none are composed.
     */
    private fun descs(d: String) = rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().size
    /** 替身上这个任务本身。 */
    private fun stubSession() = StaffdStub.users[Accounts.USER_ID]!!.sessions[sid]!!

    @Test fun c2_firstMessageCreatesSessionWithCriteria_c1_c18_liveTimeline() {
        open()
        say("写周报$tag", "列出三件事\n\n附上链接 ")
        rule.waitUntil(60_000) { sid.isNotEmpty() }
        // Criteria are trimmed before they are stored: "列出三件事\n\n附上链接 " loses its trailing space.
        assertEquals("列出三件事\n\n附上链接", c.taskAcc.load(sid)!!.criteria)
        val wo = runBlocking { c.stafd.listDeliverables(sid).getOrThrow() }["work_order"] as JsonObject
        // The work order splits the criteria into lines and drops the blank one, leaving two
        // entries.
        assertEquals("[\"列出三件事\",\"附上链接\"]", wo["criteria"].toString())
        waitText("执行中")
        waitText("任务清单")
        waitText("截了 1 次屏 · 改了 1 个文件")
        waitText("收到：「写周报$tag」")
        waitText("任务完成 · 待你验收")
        waitText("写周报$tag", sub = false)
        // The goal text appears in exactly one node.
        assertEquals(1, rule.onAllNodesWithText("写周报$tag").fetchSemanticsNodes().size)
    }

    @Test fun c1_historyLoadedOnOpen() {
        val pid = runBlocking { c.stafd.createProject("项目$tag", "cloud", "", "", "") }.id
        // The session is created and run through the API first, so opening it must load the
        // finished history.
        val s = runBlocking { c.stafd.createAgentSession(pid, "旧任务$tag", null, null) }
        rule.waitUntil(60_000) { runBlocking { c.stafd.projectSessions(pid) }.first { it.id == s }.state == "done" }
        open(s, pid)
        waitText("收到：「旧任务$tag」")
        waitText("未落地")
        assertTrue(has("旧任务$tag"))
    }

    @Test fun c3_queuedWhileRunning_unqueued_drainedAfter() {
        open()
        runTask("第一件$tag")
        // One-second steps keep the second task running while the third and fourth are queued and
        // one is withdrawn.
        StaffdStub.stepMs = 1000   // 第二件跑得够久，排队、撤回都在它跑完之前
        say("第二件$tag")
        waitText("执行中")
        say("第三件$tag")
        say("第四件$tag")
        waitText("排队 · 第三件$tag")
        // Two messages sent during a run wait in the local queue, not on the server.
        assertEquals(2, c.taskQueue.load(sid).size)
        // 撤回第四件：回到输入框
        rule.onAllNodesWithContentDescription("撤回").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitGone("排队 · 第四件")
        assertTrue(has("第四件$tag"))
        // 第二件跑完，排队的第三件自动发出
        waitText("收到：「第三件$tag」")
        assertTrue(c.taskQueue.load(sid).isEmpty())
        // The withdrawn message never reached the server as a task_user event.
        assertTrue(events().none { it.kind == "task_user" && it.text == "第四件$tag" })
    }

    @Test fun c4_stopTheAgent() {
        // Slow steps make sure the stop arrives while the run is still going; the server must log
        // a state change to stopped.
        StaffdStub.stepMs = 1500
        open()
        say("慢慢做$tag")
        click("停止")
        waitText("已停止")
        assertTrue(events().any { it.data["to"] == JsonPrimitive("stopped") })
    }

    @Test fun c12_reworkThenAccept() {
        open()
        runTask("做方案$tag", "要有预算")
        rule.onNodeWithText("返工").performClick()
        waitText("返工：说清哪里要改")
        say("预算再细一点")
        // Rework must be logged on the server as a task_acc event with action rework before the
        // follow-up reply is awaited.
        rule.waitUntil(60_000) { events().any { it.kind == "task_acc" && it.data["action"] == JsonPrimitive("rework") } }
        waitText("收到：「预算再细一点」")
        click("通过验收")
        waitText("已验收")
        // Accepting records a positive acceptedAt in the local accept store.
        assertTrue(c.taskAcc.load(sid)!!.acceptedAt > 0)
    }

    @Test fun c13_landedWithReceipt_c14_template_c15_weekly() {
        open()
        runTask("整理文件$tag", "归好类")
        waitText("第 1 轮交付 1 件")
        click("标记完成")
        waitText("已标记完成")
        // Marking done is checked on the server's session list through landed.
        assertEquals(true, runBlocking { c.stafd.projectSessions(Shell.agentSession.value!!.projectId) }.first { it.id == sid }.landed)
        click("存为模板")
        waitText("已存模板")
        // The template keeps both the goal and the criteria.
        assertTrue(c.taskTpl.list(c.cloud.currentUserId()).any { it.goal == "整理文件$tag" && it.criteria == "归好类" })
        rule.onNodeWithContentDescription("任务大脑").performClick()
        click("每周再跑")
        waitText("已转为每周再跑")
        assertTrue(runBlocking { c.stafd.listRecurring().getOrThrow() }.any { it["goal"] == JsonPrimitive("整理文件$tag") })
    }

    @Test fun c10_openArtifact_c11_screenshot_c16_editSent() {
        open()
        runTask("写说明$tag")
        click("小元生成了 1 个文件")
        click("reply-1.md")
        rule.waitUntil(60_000) { descs("关闭预览") > 0 }
        rule.onAllNodesWithContentDescription("关闭预览").onFirst().performClick()
        click("截了 1 次屏 · 改了 1 个文件")
        click("看截图")
        rule.waitUntil(60_000) { descs("图片预览") > 0 }
        rule.onAllNodesWithContentDescription("关闭预览").onFirst().performClick()
        // 长按自己发的话 → 编辑：放回输入框
        waitText("写说明$tag", sub = false)
        rule.onAllNodesWithText("写说明$tag").onFirst().performTouchInput { longClick() }
        click("编辑")
        // Edit must put the sent text back into an input, found by searching the text fields'
        // semantics for the goal.
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { n -> n.config.toString().contains("写说明$tag") } }
    }

    /** 小元问话：卡上点选项，答复进 staffd，那一轮照答复干完。 */
    @Test fun c5_answerTheAgentsQuestion() {
        // The stub asks this question with two options on the next run, and the chosen option
        // becomes the reply the run continues with.
        StaffdStub.nextAsk = "周报发给谁？" to listOf("团队", "老板")
        open()
        say("发周报$tag")
        waitText("小元在等你拍板")
        click("老板")
        waitText("已答复")
        waitText("收到：「老板」")
    }

    /** 按住说话：不满一秒提示太短；说够了松手，转写流进输入框。 */
    @Test fun c6_holdToTalkFillsTheInput() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StaffdStub.nextTranscript = "语音交代$tag"
        open()
        // The first pass releases after a short hold and expects the too-short notice; the second
        // holds until a full second is counted.
        for (long in listOf(false, true)) {
            rule.onNodeWithText("按住说话，轻点打字").performTouchInput { down(center) }
            // Advances the compose clock 400 ms so the press counts as a hold rather than a tap.
            rule.mainClock.advanceTimeBy(400)
            rule.waitUntil(60_000) { if (long) c.voice.elapsedSec.value >= 1 else has("正在聆听") }
            rule.onNodeWithText("正在聆听，松手转文字").performTouchInput { up() }
            if (!long) waitText("说话时间太短")
        }
        waitText("语音交代$tag")
    }

    /** 带图：拍一张，相册再挑四张只收三张（一次最多四张），四张随首条消息发出。 */
    @Test fun c7_attachImagesFromCameraAndGallery() {
        val app = RuntimeEnvironment.getApplication()
        // Bytes decoded from this literal are written as the content of every picked image.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)
        open()
        rule.onNodeWithContentDescription("打字").performClick()   // 带图后按钮成了「发送」，先切到打字
        // createComposeRule does not expose the activity by type, so the rule is cast to reach it
        // and its Robolectric shadow.
        val host = shadowOf((rule as AndroidComposeTestRule<*, *>).activity)
        plus("拍照")
        val shot = host.nextStartedActivityForResult
        // The camera result is simulated by writing the file the intent's EXTRA_OUTPUT Uri names
        // under cacheDir/camera.
        File(app.cacheDir, "camera/" + shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(png)
        host.receiveResult(shot.intent, Activity.RESULT_OK, null)
        rule.waitUntil(60_000) { descs("待发图片") == 1 }
        plus("从相册选")
        // One camera shot plus four picks would make 5, but the limit is 4, so only three picks
        // are kept.
        val picks = (1..4).map { Uri.fromFile(File(app.cacheDir, "p$it.png").apply { writeBytes(png) }) }
        val clip = ClipData.newRawUri("", picks[0]).apply { picks.drop(1).forEach { addItem(ClipData.Item(it)) } }
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitText("多选的没带上")
        assertEquals(4, descs("待发图片"))
        say("看图$tag")
        // The first message carries all four images in its task_user event.
        rule.waitUntil(60_000) { sid.isNotEmpty() && events().any { it.kind == "task_user" && (it.data["images"] as? JsonArray)?.size == 4 } }
    }

    /** 拆子任务：从 MainActivity 的首页建项目、开新任务，这一轮跑完再拆（360dp 宽的手机上弹窗要量两回）；名称空着建不了；建好挂在本任务下。 */
    @Test @Config(qualifiers = "w360dp-h780dp") fun c8_splitOffAChildTask() {
        // This test starts from MainActivity's home screen, so the session ref is set by the app's
        // own new-task button, not by open.
        ActivityScenario.launch(MainActivity::class.java)
        click("新建")
        rule.onNode(hasSetTextAction()).performTextInput("项目$tag")
        rule.onNodeWithText("创建").performClick()
        waitGone("新建云端项目")
        // Picks the new-task button whose parent shows this project's name.
        rule.onNode(hasContentDescription("新任务") and hasParent(hasText("项目$tag"))).performScrollTo().performClick()
        runTask("办展会$tag")
        waitText("任务完成 · 待你验收")
        plus("拆子任务")
        // With the name empty the create button stays disabled.
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("订场地$tag")
        rule.onNodeWithText("创建").performClick()
        waitGone("新建子任务")
        rule.waitUntil(60_000) { ShadowToast.getTextOfLatestToast() == "子任务已建好，任务页可看进度" }
        // The child is the only session in the project with that title, and its parent_sid is this
        // session.
        val child = runBlocking { c.stafd.projectSessions(Shell.agentSession.value!!.projectId) }.single { it.title == "订场地$tag" }
        assertEquals(sid, child.parent_sid)
    }

    /** 任务大脑：草稿里开深度思考、选模型，随首条消息开出任务；开出后改回云端即时同步。 */
    @Test fun c9_chooseModelAndThinking() {
        // Brain settings picked in the draft travel with the first message, so the stub session's
        // brain already holds the chosen model and thinking on.
        open()
        brainMenu("深度思考")
        click("云端·深思")
        runTask("写代码$tag")
        // A lambda, so every call reads the stub session's current brain.
        val brain = { stubSession().brain.toString() }
        assertTrue(brain(), "\"model_id\":\"claude-sonnet\"" in brain() && "\"thinking\":\"on\"" in brain())
        brainMenu("跟随云端服务器")
        // Switching back to the cloud default must replace the model choice while keeping thinking
        // on, matching the JSON exactly.
        rule.waitUntil(60_000) { brain() == "{\"source\":\"cloud\",\"thinking\":\"on\"}" }
    }

    /** 时间线长了：「回到最早」「回到最新」各跳到头尾。 */
    @Test fun c17_jumpToEarliestAndLatest() {
        open()
        runTask("第一轮$tag")
        runTask("第二轮$tag")
        // 第二轮跑完、界面也收到了：时间线不再变长
        rule.waitUntil(60_000) { stubSession().state == "done" && !has("执行中") }
        waitText("存为模板")
        // 没贴着底（找「存为模板」时滚过了）就先回到最新
        if (descs("回到最新") == 1) rule.onNodeWithContentDescription("回到最新").performSemanticsAction(SemanticsActions.OnClick)
        // At the bottom only the jump-to-earliest button shows; after using it only jump-to-latest
        // shows.
        rule.waitUntil(60_000) { descs("回到最早") == 1 && descs("回到最新") == 0 }
        rule.onNodeWithContentDescription("回到最早").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(60_000) { descs("回到最早") == 0 && descs("回到最新") == 1 }
        rule.onNodeWithText("第一轮$tag").assertIsDisplayed()
        rule.onNodeWithContentDescription("回到最新").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(60_000) { descs("回到最新") == 0 }
        rule.onNodeWithText("存为模板").assertIsDisplayed()
    }
}
