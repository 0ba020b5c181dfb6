package com.veldetec.baton.ui.feed

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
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

/** 资讯 tab (F1, F2, F5–F8, F11) from MainActivity on the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class FeedTest {
    companion object {
        @JvmStatic @BeforeClass fun stubs() { Stubs.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = StudioApp.container

    @Before fun setUp() {
        rule.waitUntil(10_000) { rule.waitForIdle(); c.cloud.ready.value }
        runBlocking { c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }
        DigestStore.currentId.value = ""; DigestStore.setMutedOpen(false)
        runBlocking { DigestStore.load(); FeedStore.refresh() }
    }
    @After fun reset() { Shell.tab.value = Shell.Tab.Home; Shell.stockDetail.value = null; Shell.chatOpen.value = false }

    private fun show(seg: String) {
        Shell.seg.value = seg
        waitText("资讯"); rule.onNodeWithText("资讯").performClick()
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = rule.waitUntil(10_000) { has(t) }
    private fun list() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    private fun tap(t: String, sub: Boolean = true) { list().performScrollToNode(hasText(t, substring = sub)); rule.onAllNodesWithText(t, substring = sub).onFirst().performClick() }
    private fun handoffs() = StaffdStub.users.values.joinToString { it.threads["th-daily"]?.get("handoffs").toString() }
    private fun item(id: String) = DigestStore.items.value.first { it.id == id }
    private fun openEdition(label: String, id: String) { waitText("精选"); tap(label); rule.waitUntil(10_000) { DigestStore.currentId.value == id && !DigestStore.busy.value } }

    @Test fun f1_segmentsSwitchBetweenFeedAndDigest() {
        show("feed"); waitText("订阅流")
        rule.onNodeWithText("简报").performClick()
        waitText("精选"); assertEquals("digest", Shell.seg.value)
        rule.onNodeWithText("动态").performClick()
        waitText("订阅流"); assertEquals("feed", Shell.seg.value)
    }

    @Test fun f2_feedChipsPagesAndReadMarks() {
        show("feed"); waitText("科技早知道 第 1 条")
        list().performScrollToIndex(FeedStore.items.value.size)
        rule.waitUntil(10_000) { FeedStore.items.value.size > 50 }
        list().performScrollToIndex(0)
        tap("科技早知道 第 2 条")
        waitText("交给小元")
        assertTrue(FeedStore.readKeys.value.any { it.endsWith("/sub-rss-1/1") })
        list().performScrollToIndex(0); rule.onNodeWithText("🪙 财经").performClick()
        waitText("贵州茅台 第 1 条"); assertEquals("stock", FeedStore.filter.value)
        rule.onNodeWithText("🔭 追踪").performClick()
        waitText("追踪命中 1")
        rule.onNodeWithText("订阅流").performClick(); assertEquals("", FeedStore.filter.value)
        tap("科技早知道 第 2 条"); rule.onNodeWithText("交给小元").performClick()
        rule.waitUntil(10_000) { Shell.chatOpen.value && c.chat.msgs.value.any { it.text.contains("科技早知道 第 2 条") } }
    }

    @Test fun f5_digestHeaderSectionsVerdictsAndTimeline() {
        show("digest"); waitText("持仓早报")
        assertTrue(has("精选") && has("茅台股东大会召开") && has("来源 1/1 个正常"))
        waitText("批价平稳")
        tap("宁德时代", sub = false)
        rule.waitUntil(10_000) { Shell.stockDetail.value?.name == "宁德时代" }
    }

    @Test fun f7_valuableAndMute() {
        show("digest"); openEdition("早刊", "dg-20250610-morning")
        tap("多家车企宣布降价"); waitText("别再推这类")
        tap("有价值"); rule.waitUntil(10_000) { item("it-102").feedback == "valuable" }
        waitText("已记下：这类合口味")
        tap("别再推这类"); rule.waitUntil(10_000) { item("it-102").feedback == "mute" }
        rule.waitUntil(10_000) { handoffs().contains("多家车企宣布降价") }
        tap("已屏蔽 1 条"); waitText("恢复到未动")
        tap("恢复到未动"); rule.waitUntil(10_000) { item("it-102").feedback == "" }
    }

    @Test fun f8_dismissRestoreAndTaste() {
        show("digest"); openEdition("早刊", "dg-20250610-morning")
        tap("其余 1 条更新"); tap("别再推这类 ›")
        rule.waitUntil(10_000) { item("it-103").feedback == "drop" }
        rule.waitUntil(10_000) { handoffs().contains("demote_source") }
        tap("恢复到原状"); rule.waitUntil(10_000) { item("it-103").feedback == "" }
        waitText("暂无已删除条目")
    }

    @Test fun f11_readOriginalOpensTheArticle() {
        show("digest"); waitText("茅台股东大会召开")
        tap("茅台股东大会召开"); tap("读原文")
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://news.example/201", i.dataString)
        assertTrue(item("it-201").read_at != null)
    }
}
