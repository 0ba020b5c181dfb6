/*
 * Tests the detail and account overlays against the stub servers, using a ComponentActivity
 * compose rule run through the chain that withComponentActivity builds. Each test reads or seeds
 * data through c.cloud, composes a single page over ConfirmHost, clicks by visible text, and then
 * polls the cloud API with until to confirm that the change reached the stub. click always takes
 * the last drawn match, so a dialog's confirm button wins over the same-labelled button that
 * opened the dialog.
 */
package com.veldetec.baton.ui.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.MemoryPut
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.data.buildSourceDetail
import com.veldetec.baton.data.buildStockDetail
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.mine.AccountSettingsPage
import com.veldetec.baton.ui.theme.StudioTheme
import java.io.File
import kotlinx.coroutines.runBlocking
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

/** Detail and account overlays (G8–G10, G13, G14) on the stub servers, composed with StudioApp.container. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * Not annotated as a rule itself; it takes effect only through the chain below.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = runBlocking {
        val u = Stubs.start()
        // The stub URLs are published as system properties before login, for code that reads
        // baton.motuoUrl and baton.staffdUrl.
        System.setProperty("baton.motuoUrl", u.motuo); System.setProperty("baton.staffdUrl", u.staffd)
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
    }

    private fun show(page: @Composable () -> Unit) = rule.setContent { StudioTheme { Box { page(); ConfirmHost() } } }
    private fun waitText(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The scroll attempt is wrapped in runCatching because nodes outside a scrollable container
     * cannot scroll; the click goes ahead either way.
     */
    private fun clickNode(id: Int) = rule.onNode(SemanticsMatcher("id $id") { it.id == id }).also { n -> runCatching { n.performScrollTo() } }.performClick()
    /**
     * Each poll runs the suspend check with runBlocking, so cloud calls finish inside the poll
     * before the result is judged.
     */
    private fun until(ok: suspend () -> Boolean) = rule.waitUntil(60_000) { runBlocking { ok() } }
    /** 点写着 [t] 的（有几个就点最后画的那个：弹框里的确认键）。 */
    private fun click(t: String) { waitText(t); clickNode(rule.onAllNodesWithText(t).fetchSemanticsNodes().last().id) }

    /**
     * Pause and resume must flip the status text; stop followed by cancel must leave the monitor
     * open and active, while stop confirmed in the dialog must close the screen and mark it closed
     * on the server.
     */
    @Test fun g8_monitorEventsPauseResumeStop() {
        val m = runBlocking { c.cloud.listMonitors().first { it.id == "mon-1" } }
        var closed = false
        show { MonitorDetailScreen(m.id, m) { closed = true } }
        waitText("上期所拟上市新品种期货"); waitText("大商所调整交易保证金")
        click("暂停"); waitText("已暂停")
        click("恢复"); waitText("运行中"); waitText("暂停")
        click("停掉"); click("取消")
        until { !closed && c.cloud.listMonitors().first { it.id == m.id }.status == "active" }
        click("停掉"); click("停掉")
        rule.waitUntil(60_000) { closed }
        until { c.cloud.listMonitors().first { it.id == m.id }.status == "closed" }
    }

    /**
     * Tapping the news item must set read_at on item it-201 inside the stock_am archive.
     */
    @Test fun g9_stockAndSourceDetail() {
        val subs = runBlocking { c.cloud.listSubscriptions() }
        val stock = runBlocking { buildStockDetail(c.cloud, "贵州茅台", "600519", subs) }
        show { StockDetailScreen(stock) {} }
        waitText("贵州茅台酒股份有限公司"); waitText("高端白酒")
        click("茅台股东大会召开")
        until { c.cloud.listArchives().second.first { it.edition == "stock_am" }.let { a -> c.cloud.getArchive(a.id).second.first { it.id == "it-201" }.read_at != null } }
    }

    /**
     * The summary button must pass the fixed summary prompt to the callback, and the
     * original-article button must start an activity with the article's URL.
     */
    @Test fun g9_sourceDetailSummaryAndOriginal() {
        val source = runBlocking { buildSourceDetail(c.cloud, c.stafd, c.cloud.listSubscriptions().first { it.id == "sub-rss-1" }) }
        var asked = ""
        show { SourceDetailScreen(source, {}) { asked = it } }
        waitText("查看更多（还有")
        click("科技早知道 第 1 条")
        click("小元总结")
        assertEquals("帮我总结这篇文章《科技早知道 第 1 条》（来自科技早知道）：https://example.com/sub-rss-1/0", asked)
        click("查看原文")
        assertEquals("https://example.com/sub-rss-1/0", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun g10_memoriesConfirmRejectDeleteSeedExport() {
        runBlocking { c.cloud.seedYuanMemories() }
        val pending = runBlocking { c.cloud.listYuanMemories("pending") }
        // Adds 14 memories (7 facts and 7 decisions) on top of the seeded ones, enough to pass the
        // collapse threshold noted below.
        runBlocking { repeat(7) { c.cloud.createYuanMemory(MemoryPut("fact", "事实$it")); c.cloud.createYuanMemory(MemoryPut("decision", "决定$it")) } }
        show { MemoryScreen {} }
        waitText("待确认（${pending.size}）")
        // Confirming one pending memory and rejecting another must each lower the pending count by
        // one, both on screen and on the server.
        click("确认"); waitText("待确认（${pending.size - 1}）")
        click("不要了"); waitText("待确认（${pending.size - 2}）")
        until { c.cloud.listYuanMemories("pending").size == pending.size - 2 }
        val active = runBlocking { c.cloud.listYuanMemories("active") }
        waitText("现在记着 ${active.size} 条")
        // 记着 12 条以上时各组先收起；点开一组只展开这一组
        click("重要事实（${active.count { it.kind == "fact" }}）"); waitText("事实0")
        // Only the facts group opened, so no decision row may be drawn.
        assertTrue(rule.onAllNodesWithText("决定0").fetchSemanticsNodes().isEmpty())
        click("删除"); click("删掉")
        until { c.cloud.listYuanMemories("active").size == active.size - 1 }
        // Export opens a create-document picker; returning this file's Uri must produce a Markdown
        // file that starts with the memory heading.
        val out = File(app.cacheDir, "memory.md")
        click("导出")
        val act = shadowOf(rule.activity)
        rule.waitUntil(60_000) { act.peekNextStartedActivityForResult() != null }
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        rule.waitUntil(60_000) { out.exists() && out.readText().startsWith("# 我的记忆") }
    }

    /**
     * Non-numeric input must be refused with a message; 88 must be saved as 88.0 on the server;
     * the bill link must call the second callback.
     */
    @Test fun g13_budgetSavedAndBalanceShown() {
        var bill = false
        show { AccountSettingsPage({}) { bill = true } }
        waitText("¥23.50")
        rule.onNode(hasSetTextAction()).performTextReplacement("八十")
        click("保存"); waitText("预算填个数字")
        rule.onNode(hasSetTextAction()).performTextReplacement("88")
        click("保存"); waitText("预算定好了：每月 88 元")
        until { c.cloud.fetchQuota().monthly_budget == 88.0 }
        click("看账单 ›"); assertTrue(bill)
    }

    @Test fun g14_billReceiptsChainCheckAndUsageSync() {
        // Saving the quota twice produces receipts; the total is read before composing so the
        // screen's count and the chain check can be compared with it.
        runBlocking { c.cloud.saveQuota(0.0); c.cloud.saveQuota(50.0) }
        val n = runBlocking { c.cloud.fetchReceipts(50).total }
        show { BillScreen {} }
        waitText("用量分项"); waitText("办事回执（$n）"); waitText("月预算设为 50")
        click("验一验"); waitText("回执链验证通过：$n 条")
        click("同步"); waitText("还没有会话账")
    }
}
