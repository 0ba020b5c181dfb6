/*
 * Drives the news tab of MainActivity under Robolectric against the stub servers, covering the
 * feed and digest segments, paging, refresh, per-item feedback, stock detail and opening articles.
 * The stubs start once for the class. Before each test, setUp waits for the cloud client, logs in
 * and reloads DigestStore and FeedStore, so every test starts from the same edition and feed. Each
 * test picks a segment through Shell.seg and then taps the tab. Results are checked on screen and
 * also in the stores or in StaffdStub's per-user thread data. Shell and the stores are global and
 * outlive the activity, so reset undoes the Shell flags the tests change.
 */
package com.veldetec.baton.ui.feed

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 资讯 tab (F1–F12) from MainActivity on the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class FeedTest {
    companion object {
        @JvmStatic @BeforeClass fun stubs() { Stubs.start() }
    }

    // 页面的协程像在 app 里一样回主线程写状态；等待时顺手跑主线程队列
    @OptIn(ExperimentalTestApi::class) @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * A getter, so each use reads StudioApp.container at that moment instead of a value captured
     * when the test instance was built.
     */
    private val c get() = StudioApp.container

    /**
     * Order matters: login waits until cloud.ready is true, and the stores load only after login
     * has returned, so they load with a session in place.
     */
    @Before fun setUp() {
        until { c.cloud.ready.value }
        runBlocking { c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }
        // These stores are shared across tests, so the edition choice and muted panel left open by
        // an earlier test are cleared here.
        DigestStore.currentId.value = ""; DigestStore.setMutedOpen(false)
        runBlocking { DigestStore.load(); FeedStore.loadOnce(); FeedStore.refresh() }
    }
    /**
     * Shell state survives the activity, so a tab, stock detail or open chat left by one test
     * would otherwise show up in the next.
     */
    @After fun reset() { Shell.tab.value = Shell.Tab.Home; Shell.stockDetail.value = null; Shell.chatOpen.value = false }

    /**
     * The segment is set before the tab is tapped, so the tab opens straight on it; the label is
     * awaited first because the activity may still be composing.
     */
    private fun show(seg: String) {
        Shell.seg.value = seg
        waitText("资讯"); rule.onNodeWithText("资讯").performClick()
    }
    /**
     * Each poll first runs waitForIdle, so queued main-thread work and recomposition land before
     * cond is read; after 60 s waitUntil throws.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); cond() }
    /**
     * Unlike onNodeWithText, this neither fails on zero matches nor on several; it only reports
     * whether any node contains the text.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = until { has(t) }
    /**
     * The one node with a vertical scroll range; onNode fails if none or more than one is
     * composed.
     */
    private fun list() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * A lazy list composes only the rows near the viewport, so the row is scrolled into view
     * first; the first match is clicked when several contain the text.
     */
    private fun tap(t: String, sub: Boolean = true) { list().performScrollToNode(hasText(t, substring = sub)); rule.onAllNodesWithText(t, substring = sub).onFirst().performClick() }
    /**
     * Joins the text of each stub user's handoffs for the thread; a user without that thread adds
     * "null", which the contains checks simply never match.
     */
    private fun handoffs(thread: String = "th-daily") = StaffdStub.users.values.joinToString { it.threads[thread]?.get("handoffs").toString() }
    /**
     * first throws if the id is not in the loaded digest, failing the test at that point.
     */
    private fun item(id: String) = DigestStore.items.value.first { it.id == id }
    /**
     * The wait on busy makes later checks see the chosen edition's items, not the previous
     * edition's.
     */
    private fun openEdition(label: String, id: String) { waitText("精选"); tap(label); until { DigestStore.currentId.value == id && !DigestStore.busy.value } }

    @Test fun f1_segmentsSwitchBetweenFeedAndDigest() {
        show("feed"); waitText("订阅流")
        rule.onNodeWithText("简报").performClick()
        waitText("精选"); assertEquals("digest", Shell.seg.value)
        rule.onNodeWithText("动态").performClick()
        waitText("订阅流"); assertEquals("feed", Shell.seg.value)
    }

    /**
     * Scrolling to an index equal to the loaded count reaches the end of the list, which is
     * expected to fetch another page, so the count must grow past 50; opening an item records a
     * read key and offers a hand-off to chat.
     */
    @Test fun f2_feedChipsPagesAndReadMarks() {
        show("feed"); waitText("科技早知道 第 1 条")
        list().performScrollToIndex(FeedStore.items.value.size)
        until { FeedStore.items.value.size > 50 }
        list().performScrollToIndex(0)
        tap("科技早知道 第 2 条")
        waitText("交给小元")
        // Opening the row labelled number 2 is expected to record a key ending in /sub-rss-1/1.
        assertTrue(FeedStore.readKeys.value.any { it.endsWith("/sub-rss-1/1") })
        list().performScrollToIndex(0); rule.onNodeWithText("🪙 财经").performClick()
        waitText("贵州茅台 第 1 条"); assertEquals("stock", FeedStore.filter.value)
        rule.onNodeWithText("🔭 追踪").performClick()
        waitText("追踪命中 1")
        // The feed chip clears the filter back to an empty value; the stock chip above set it to
        // "stock".
        rule.onNodeWithText("订阅流").performClick(); assertEquals("", FeedStore.filter.value)
        tap("科技早知道 第 2 条"); rule.onNodeWithText("交给小元").performClick()
        until { Shell.chatOpen.value && c.chat.msgs.value.any { it.text.contains("科技早知道 第 2 条") } }
    }

    /** 下拉刷新：替身新采到的条目出现在动态里。 */
    @Test fun f3_pullToRefreshBringsNewItems() {
        show("feed"); waitText("科技早知道 第 1 条")
        // The item is collected on the stub first and asserted absent, so seeing it later proves
        // the pull fetched it.
        StaffdStub.collect("sub-rss-1", "下拉新到的一条"); assertTrue(!has("下拉新到的一条"))
        list().performTouchInput { swipeDown() }
        waitText("下拉新到的一条")
    }

    /** 回前台：动态拉到新条目，简报跟上云端的反馈。 */
    @Test fun f4_resumeRefreshesFeedAndDigest() {
        show("feed"); waitText("科技早知道 第 1 条")
        // Feedback is written straight through the cloud client, not the UI, so only the resume
        // refresh can bring it into DigestStore.
        StaffdStub.collect("sub-rss-1", "回前台新到的一条"); runBlocking { c.cloud.itemFeedback("it-202", "valuable") }
        // Going down to CREATED and back to RESUMED takes the activity through stop, start and
        // resume, which is what triggers both refreshes here.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("回前台新到的一条")
        until { item("it-202").feedback == "valuable" }
    }

    @Test fun f5_digestHeaderSectionsVerdictsAndTimeline() {
        show("digest"); waitText("持仓早报")
        assertTrue(has("精选") && has("茅台股东大会召开") && has("来源 1/1 个正常"))
        waitText("批价平稳")
        // Exact match, so item titles that merely contain the company name are skipped.
        tap("宁德时代", sub = false)
        until { Shell.stockDetail.value?.name == "宁德时代" }
    }

    /** 翻到往期再回到最新；跟进线程随期走，屏蔽转告到本期的线程（F6、F12）。 */
    @Test fun f6_f12_switchEditionAndTheThreadFollows() {
        // Switching to an older edition moves feedThreadId to that edition's thread; returning to
        // the latest moves it to th-stock, where a mute is then handed off.
        show("digest"); openEdition("晚刊", "dg-20250609-evening")
        waitText("新一代大模型发布"); assertEquals("th-daily", DigestStore.feedThreadId.value)
        tap("回到最新 ›"); until { DigestStore.currentId.value == "dg-20250610-stock_am" && !DigestStore.busy.value }
        assertEquals("th-stock", DigestStore.feedThreadId.value)
        tap("宁德时代发布新电池"); waitText("别再推这类"); tap("别再推这类")
        until { handoffs("th-stock").contains("宁德时代发布新电池") }
    }

    @Test fun f7_valuableAndMute() {
        show("digest"); openEdition("早刊", "dg-20250610-morning")
        tap("多家车企宣布降价"); waitText("别再推这类")
        // Feedback goes "valuable", then "mute", then back to empty through the restore action on
        // the muted panel.
        tap("有价值"); until { item("it-102").feedback == "valuable" }
        waitText("已记下：这类合口味")
        tap("别再推这类"); until { item("it-102").feedback == "mute" }
        until { handoffs().contains("多家车企宣布降价") }
        tap("已屏蔽 1 条"); waitText("恢复到未动")
        tap("恢复到未动"); until { item("it-102").feedback == "" }
    }

    @Test fun f8_dismissRestoreAndTaste() {
        show("digest"); openEdition("早刊", "dg-20250610-morning")
        // Dropping an item sets feedback "drop" and hands a demote_source request to the default
        // th-daily thread.
        tap("其余 1 条更新"); tap("别再推这类 ›")
        until { item("it-103").feedback == "drop" }
        until { handoffs().contains("demote_source") }
        tap("恢复到原状"); until { item("it-103").feedback == "" }
        waitText("暂无已删除条目")
    }

    /** 条目动作：记住、追踪落到云端，交给小元带上条目去聊。 */
    @Test fun f9_rememberWatchAndAskAboutAnItem() {
        show("digest"); waitText("茅台股东大会召开")
        tap("茅台股东大会召开"); waitText("交给小元")
        tap("记住", sub = false); waitText("已记住")
        // Checked on the server, not only by the on-screen label.
        assertTrue(runBlocking { c.cloud.listYuanMemories() }.any { it.title == "茅台股东大会召开" })
        tap("追踪", sub = false); waitText("追踪中")
        assertTrue(runBlocking { c.cloud.listWatches() }.any { it.topic == "茅台股东大会召开" })
        tap("交给小元")
        until { Shell.chatOpen.value && c.chat.msgs.value.any { it.text.contains("帮我判断这条简报消息：《茅台股东大会召开》") } }
    }

    /** 简报里点个股：详情页带公司名片与本股的简报条目，返回即关。 */
    @Test fun f10_stockDetailFromTheDigest() {
        show("digest"); waitText("批价平稳")
        tap("贵州茅台", sub = false)
        until { Shell.stockDetail.value != null }
        // The detail carries the stock code and only this stock's digest items, here exactly
        // it-201.
        Shell.stockDetail.value!!.let { assertEquals("600519", it.code); assertEquals(listOf("it-201"), it.items.map { x -> x.id }) }
        waitText("贵州茅台酒股份有限公司")
        // Back clears Shell.stockDetail, which is how the test knows the page closed.
        rule.onNodeWithContentDescription("返回").performClick()
        until { Shell.stockDetail.value == null }
    }

    @Test fun f11_readOriginalOpensTheArticle() {
        show("digest"); waitText("茅台股东大会召开")
        tap("茅台股东大会召开"); tap("读原文")
        // Robolectric records the started activity instead of launching it; nextStartedActivity
        // takes it off the queue, and is null if nothing was started.
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://news.example/201", i.dataString)
        // Opening the original also marks the item read by setting read_at.
        assertTrue(item("it-201").read_at != null)
    }
}
