/*
 * Drives the routines page, TimerScreen, against the stubs, under a 400×2400 dp screen and in
 * method-name order. It checks the listing of jobs, pending items and recurring tasks, manual
 * triggering, acking by category, approve and reject, and pause, resume and cancel of recurring
 * tasks. Data is seeded through container.stafd and read back through container.cloud and
 * container.stafd, so each test asserts both the on-screen text and the server state. The until
 * helper lets the UI settle before every check and gives up after 60 seconds. click() never
 * scrolls, so its targets must lie within the tall screen set by Config.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.theme.StudioTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 例行任务页（D1–D5）对着替身：motuo 的例行任务/待审项，staffd 的周期任务。待审项会被 D4 处理掉，按名字顺序跑。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TimerScreenTest {
    // 页面的协程像在 app 里一样回主线程写状态；等待时顺手跑主线程队列
    @OptIn(ExperimentalTestApi::class) private val rule = createComposeRule(Dispatchers.Main)
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    /**
     * Only the last five base-36 digits are kept, so a goal like 周报 plus the tag stays seven
     * characters long.
     */
    private val tag = System.nanoTime().toString(36).takeLast(5)

    @Before fun setUp() = runBlocking { Stubs.start(); c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }

    private fun open() = rule.setContent { StudioTheme { TimerScreen() } }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); cond() }
    private fun waitText(t: String) = until { has(t) }
    private fun waitGone(t: String) = until { !has(t) }
    /**
     * Index [i] counts only nodes whose whole text equals [t], in semantics-tree order. The wait
     * before it matches substrings.
     */
    private fun click(t: String, i: Int = 0) { waitText(t); rule.onAllNodesWithText(t)[i].performClick() }
    /** 在替身会话上建一个周期任务，返回名字（目标的前 20 字）。 */
    private fun recurring(goal: String): String = runBlocking {
        // Each call creates a fresh project named with this run's tag and turns a new session in
        // it into a recurring task.
        val pid = c.stafd.createProject("项目$tag", "cloud", "", "", "").id
        // 604800 is 7 × 86400 seconds, which is why d1 expects the page to show "每 1 周".
        // getOrThrow fails the test as soon as the stub refuses.
        c.stafd.recurringFromSession(c.stafd.createAgentSession(pid, goal, null, null), 604800).getOrThrow()
        goal
    }
    /**
     * The entries' values print with surrounding quotes, which is why callers trim '"' or compare
     * against "false" and "true".
     */
    private fun rec() = runBlocking { c.stafd.listRecurring().getOrThrow() }
    /**
     * first{} throws once the item has left the pending list, for example after it has been
     * approved or rejected.
     */
    private fun pending(id: String) = runBlocking { c.cloud.routinePending() }.first { it.id == id }

    @Test fun d1_listsJobsPendingAndRecurring() {
        val a = recurring("周报$tag"); val b = recurring("月报$tag")
        open()
        listOf("晨间巡检", "部分源降级", "晚间汇总", "还没跑过", "每天 18:00、21:30",
            "关于召开临时股东大会的通知", "海外子公司增资公告", "新能源车购置税政策解读", "置信度 72%", a, b, "每 1 周").forEach(::waitText)
    }

    @Test fun d2_runNow_secondTriggerIsBusy() {
        open()
        // The routine stub counts a round as running for 2000 ms after a trigger. A second trigger
        // within that time gets "busy", which the page shows as "已在跑".
        click("现在跑一轮", 1)
        waitText("已触发，约 2-3 分钟后出结果")
        waitText("在跑")
        click("现在跑一轮", 1)
        waitText("已在跑，稍后看下方状态")
    }

    @Test fun d3_ackHeldOutsideAndByCategory() {
        open()
        click("持仓")
        // This polls the server record, not the UI, until the ack is stored.
        until { pending("rp-1").ack_category == "holding" }
        waitText("已归「holding」")
        click("持仓外", 1)
        until { pending("rp-2").ack_category == "outside" }
        // 勾上第三条：按它自己的分类确认
        waitText("归为「policy」")
        // The third toggleable node corresponds to the third pending item, which is confirmed
        // under its own category.
        rule.onAllNodes(isToggleable())[2].performClick()
        waitText("已归「policy」")
        assertEquals("policy", pending("rp-3").ack_category)
    }

    @Test fun d4_approveAndReject() {
        open()
        waitText("关于召开临时股东大会的通知")
        click("通过")
        waitText("已通过，稍后写入知识库")
        waitGone("关于召开临时股东大会的通知")
        click("拒绝")
        waitText("已拒绝")
        waitGone("海外子公司增资公告")
        // The stub drops approved and rejected items from the pending list, so only the untouched
        // item remains.
        assertEquals(listOf("rp-3"), runBlocking { c.cloud.routinePending() }.map { it.id })
    }

    @Test fun d5_pauseResumeCancel() {
        // Recurring tasks from earlier runs are cancelled first, so rec() then holds only this
        // test's two tasks, in creation order.
        rec().forEach { runBlocking { c.stafd.cancelRecurring(it["id"].toString().trim('"')) } }
        val a = recurring("日报$tag"); val b = recurring("季报$tag")
        open()
        waitText(b)
        click("暂停")
        waitText("已暂停")
        // This confirms that the first row's pause reached the server, not just the label.
        until { rec().first()["enabled"].toString() == "false" }
        click("恢复")
        waitGone("已暂停")
        until { rec().first()["enabled"].toString() == "true" }
        click("取消")
        waitGone(a)
        // Cancelling the first row must leave only the second task on the server.
        assertEquals(listOf(b), rec().map { it["goal"].toString().trim('"') })
        // 页面背后已取消的任务再点暂停：报错，列表重拉后它消失
        runBlocking { c.stafd.cancelRecurring(rec().first()["proposalId"].toString().trim('"')) }
        rule.onAllNodesWithText("暂停").onFirst().performClick()
        waitText("没有这个定时任务")
        waitGone(b)
    }
}
