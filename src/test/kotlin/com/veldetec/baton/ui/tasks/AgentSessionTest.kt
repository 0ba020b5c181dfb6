package com.veldetec.baton.ui.tasks

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.theme.StudioTheme
import kotlinx.coroutines.runBlocking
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
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Agent session (C1–C4, C10–C16) on the stub servers: AgentSessionScreen follows Shell.agentSession like AppRoot. */
@RunWith(RobolectricTestRunner::class)
class AgentSessionTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    private val tag = System.nanoTime().toString(36)

    @Before fun setUp() = runBlocking {
        Stubs.start()
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
        StaffdStub.stepMs = 300
    }
    @After fun tearDown() {
        Shell.agentSession.value = null; StaffdStub.stepMs = 80
        // 替身上没跑完的轮次先跑完：旧事件流不往下一个用例的界面里掉
        val end = System.currentTimeMillis() + 60_000
        while (StaffdStub.users.values.any { u -> u.sessions.values.any { it.busy } } && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** 新建项目，打开（sid 空 = 新任务草稿）。 */
    private fun open(sid: String = "", project: String = ""): AgentSessionRef {
        val pid = project.ifEmpty { runBlocking { c.stafd.createProject("项目$tag", "cloud", "", "", "") }.id }
        Shell.agentSession.value = AgentSessionRef(sid, pid, "项目$tag", "")
        rule.setContent { StudioTheme { Shell.agentSession.collectAsState().value?.let { AgentSessionScreen(it) } } }
        return Shell.agentSession.value!!
    }
    private val sid get() = Shell.agentSession.value!!.sid
    private fun has(t: String, sub: Boolean = true) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** 等 [t] 出现；时间线只排出看得见的行，不在眼前就把列表滚过去找。 */
    private fun waitText(t: String, sub: Boolean = true) = rule.waitUntil(60_000) {
        has(t, sub) || runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t, substring = sub)) }.isSuccess && has(t, sub)
    }
    private fun waitGone(t: String) = rule.waitUntil(60_000) { !has(t) }
    // 时间线里的行可能只露出一半，点它的语义动作而不是坐标
    private fun click(t: String) { waitText(t); rule.onAllNodesWithText(t).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
    private fun say(text: String, criteria: String = "") {
        if (criteria.isNotEmpty()) rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(criteria)
        if (rule.onAllNodesWithContentDescription("打字").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithContentDescription("打字").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }
    private fun events() = runBlocking { c.stafd.fetchAgentSession(sid).first }
    private fun runTask(goal: String, criteria: String = "") { say(goal, criteria); rule.waitUntil(60_000) { sid.isNotEmpty() }; waitText("收到：「$goal」") }

    @Test fun c2_firstMessageCreatesSessionWithCriteria_c1_c18_liveTimeline() {
        open()
        say("写周报$tag", "列出三件事\n\n附上链接 ")
        rule.waitUntil(60_000) { sid.isNotEmpty() }
        assertEquals("列出三件事\n\n附上链接", c.taskAcc.load(sid)!!.criteria)
        val wo = runBlocking { c.stafd.listDeliverables(sid).getOrThrow() }["work_order"] as JsonObject
        assertEquals("[\"列出三件事\",\"附上链接\"]", wo["criteria"].toString())
        waitText("执行中")
        waitText("任务清单")
        waitText("截了 1 次屏 · 改了 1 个文件")
        waitText("收到：「写周报$tag」")
        waitText("任务完成 · 待你验收")
        waitText("写周报$tag", sub = false)
        assertEquals(1, rule.onAllNodesWithText("写周报$tag").fetchSemanticsNodes().size)
    }

    @Test fun c1_historyLoadedOnOpen() {
        val pid = runBlocking { c.stafd.createProject("项目$tag", "cloud", "", "", "") }.id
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
        StaffdStub.stepMs = 1000   // 第二件跑得够久，排队、撤回都在它跑完之前
        say("第二件$tag")
        waitText("执行中")
        say("第三件$tag")
        say("第四件$tag")
        waitText("排队 · 第三件$tag")
        assertEquals(2, c.taskQueue.load(sid).size)
        // 撤回第四件：回到输入框
        rule.onAllNodesWithContentDescription("撤回").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitGone("排队 · 第四件")
        assertTrue(has("第四件$tag"))
        // 第二件跑完，排队的第三件自动发出
        waitText("收到：「第三件$tag」")
        assertTrue(c.taskQueue.load(sid).isEmpty())
        assertTrue(events().none { it.kind == "task_user" && it.text == "第四件$tag" })
    }

    @Test fun c4_stopTheAgent() {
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
        rule.waitUntil(60_000) { events().any { it.kind == "task_acc" && it.data["action"] == JsonPrimitive("rework") } }
        waitText("收到：「预算再细一点」")
        click("通过验收")
        waitText("已验收")
        assertTrue(c.taskAcc.load(sid)!!.acceptedAt > 0)
    }

    @Test fun c13_landedWithReceipt_c14_template_c15_weekly() {
        open()
        runTask("整理文件$tag", "归好类")
        waitText("第 1 轮交付 1 件")
        click("标记完成")
        waitText("已标记完成")
        assertEquals(true, runBlocking { c.stafd.projectSessions(Shell.agentSession.value!!.projectId) }.first { it.id == sid }.landed)
        click("存为模板")
        waitText("已存模板")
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
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("关闭预览").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("关闭预览").onFirst().performClick()
        click("截了 1 次屏 · 改了 1 个文件")
        click("看截图")
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("图片预览").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("关闭预览").onFirst().performClick()
        // 长按自己发的话 → 编辑：放回输入框
        waitText("写说明$tag", sub = false)
        rule.onAllNodesWithText("写说明$tag").onFirst().performTouchInput { longClick() }
        click("编辑")
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { n -> n.config.toString().contains("写说明$tag") } }
    }
}
