/*
 * Drives the global search overlay against the stub backend. Before MainActivity launches, the
 * test seeds two chat sessions, a follow-up message, and a project with two tasks; it then
 * searches and opens the results. Each kind of hit must route to its own Shell state: agentSession
 * for a task, chatOpen with the matching session for a chat, and stockDetail and sourceDetail for
 * the stock and subscription hits. The query lives in SearchQuery beyond the overlay, so the test
 * clears it at the end.
 */
package com.veldetec.baton.ui.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A19 全局搜索：对着替身后端，从主壳的「搜索」进去，查会话、消息、项目与任务、订阅、股票，再点开。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class SearchLayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val c get() = StudioApp.container

    private fun count(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().size
    private fun waitText(t: String) = rule.waitUntil(60_000) { count(t, true) > 0 }
    /** 搜索层叠在当前 tab 之后组合，同名的字取最后一个。 */
    private fun click(t: String) {
        rule.waitUntil(60_000) { count(t) > 0 }
        // Takes the last node showing exactly t, which is the search layer's copy.
        rule.onAllNodesWithText(t).run { get(fetchSemanticsNodes().size - 1) }.performClick()
    }
    private fun until(cond: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); cond() }
    private fun search(q: String) {
        // 取消 shows only while search is open, so the search entry is clicked only when search is
        // closed.
        if (count("取消") == 0) rule.onNodeWithText("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
    }

    @Test fun searchEverythingAndOpen() {
        Stubs.start()
        val (a, t2) = runBlocking {
            c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
            val a = c.stafd.createChatSession("整理季度周报", "")
            val b = c.stafd.createChatSession("预订周五的会议室", "")
            // Polls every 50 ms until session b is done, then sends the message that the search
            // later finds.
            while (c.stafd.fetchSessionBrief(b)?.state != "done") Thread.sleep(50)
            c.stafd.sendChat(b, "顺带把季度复盘也订上")
            // The project name holds the query, so every task in the project shows up as a hit.
            val p = c.stafd.createProject("季度报表", "cloud", "", "", "/季度报表")
            c.stafd.createAgentSession(p.id, "汇总本月数据", null, null)
            // Returns chat session a and the second task's sid, the two results opened later.
            a to c.stafd.createAgentSession(p.id, "画季度趋势图", null, null)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("首页")
            search("季度")
            // 会话与消息来自本地索引（主壳起的 kickFill），项目名命中带出它的全部任务
            waitText("顺带把季度复盘也订上")
            listOf("整理季度周报", "预订周五的会议室", "项目 · 季度报表", "汇总本月数据", "画季度趋势图").forEach(::waitText)
            click("画季度趋势图")
            until { Shell.agentSession.value?.sid == t2 }
            assertEquals("季度报表", Shell.agentSession.value?.projectName)
            Shell.agentSession.value = null
            // Closing the task page must not leave the search layer open.
            assertEquals(0, count("取消"))

            // 查询词留在 SearchQuery 里，再打开还在
            rule.onNodeWithText("搜索").performClick()
            // Reopening search without typing still lists this session, because the query was
            // kept.
            click("整理季度周报")
            until { Shell.chatOpen.value && c.chat.currentSid == a }
            Shell.chatOpen.value = false

            search("没这回事")
            waitText("没有找到「没这回事」")

            search("时代")   // 订阅与股票各一条「宁德时代」
            // Exactly two nodes show the name: the stock hit and the subscription hit.
            rule.waitUntil(60_000) { count("宁德时代") == 2 }
            // Clicking the code opens the stock hit; clicking A股 later opens the subscription hit.
            click("300750")
            until { Shell.stockDetail.value?.code == "300750" }
            Shell.stockDetail.value = null
            search("时代")
            rule.waitUntil(60_000) { count("宁德时代") == 2 }
            click("A股")
            until { Shell.sourceDetail.value?.sub?.name == "宁德时代" }
            Shell.sourceDetail.value = null
            SearchQuery.q.value = ""
        }
    }
}
