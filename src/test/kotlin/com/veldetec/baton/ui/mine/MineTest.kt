/*
 * Tests the Mine tab and its sub-pages by composing each page on its own inside StudioTheme with a
 * ConfirmHost, not through MainActivity. The stub servers are started before every test, and their
 * URLs are written to the baton.* system properties. setUp then logs in and clears SubsStore.
 * Tests act through helpers that click by semantics id or semantics action, because layout shifts
 * as data arrives. Each result is checked on screen and again by querying c.cloud, c.stafd or
 * c.lock. Tests that add subscriptions or settings delete them at the end, so later runs start
 * from the same server data.
 */
package com.veldetec.baton.ui.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.data.SourceDetailPayload
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.theme.StudioTheme
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mine tab and its sub-pages (G1–G3, G6, G7, G11, G12, G15, A11, E11) on the stub servers, composed with StudioApp.container. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * runBlocking makes setUp finish only after login returns, so every page is composed with a
     * logged-in account.
     */
    @Before fun setUp() = runBlocking {
        val u = Stubs.start()
        System.setProperty("baton.motuoUrl", u.motuo); System.setProperty("baton.staffdUrl", u.staffd)
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
        SubsStore.clear()
    }

    /**
     * ConfirmHost comes after the page inside the Box, so confirm dialogs draw over the page.
     */
    private fun show(page: @Composable () -> Unit) = rule.setContent { StudioTheme { Box { page(); ConfirmHost() } } }
    private fun waitText(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** 订阅页：等订阅列表到了再点，免得列表撑开时把下面的键挤走。 */
    private fun showSubs() { show { SubsPage({}, {}, {}) }; waitText("科技早知道") }
    /**
     * Matches by semantics id. performScrollTo throws when the node has no scrollable parent, so
     * that attempt is wrapped in runCatching and the click still happens.
     */
    private fun clickNode(id: Int) = rule.onNode(SemanticsMatcher("id $id") { it.id == id }).also { n -> runCatching { n.performScrollTo() } }.performClick()
    /** 点写着 [t] 的（有几个就点最后画的那个：弹框里的确认键）。 */
    private fun click(t: String) { waitText(t); clickNode(rule.onAllNodesWithText(t).fetchSemanticsNodes().last().id) }
    /** 点添加订阅里的类型键 [t]（键上只有这几个字；订阅行的同名角标连着名字，不算），等它的链接框出来。 */
    private fun addType(t: String) {
        // The matcher wants Text to be exactly one AnnotatedString equal to t, so a row label that
        // joins the type with a name does not match; single fails on zero or several matches.
        waitText(t); clickNode(rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString(t)))).fetchSemanticsNodes().single().id)
        waitText("粘贴${t}的链接")
    }
    /** 点与 [label] 同一行最右的可点元素（开关本身没有字）。 */
    private fun switchBy(label: String) {
        // The switch has no text of its own, so its row is found by the label's vertical centre.
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        // Keeps clickable nodes whose centres lie less than 40 px above or below the label and
        // takes the rightmost. For a label centred at y = 500, nodes centred from just over 460 to
        // just under 540 qualify. maxBy throws if none do.
        val id = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { abs(it.boundsInRoot.center.y - y) < 40 }.maxBy { it.boundsInRoot.left }.id
        // Waits until the chosen node reports enabled before acting on it.
        rule.waitUntil(60_000) { rule.onAllNodes(SemanticsMatcher("id $id") { it.id == id } and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // 走开关的点击动作：页里数据晚到把它挤动时，注入的按下与抬起会落在两处
        rule.onNode(SemanticsMatcher("id $id") { it.id == id }).performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Runs the suspend check in runBlocking on every poll, so server state is re-queried until it
     * matches or 60 s pass.
     */
    private fun until(ok: suspend () -> Boolean) = rule.waitUntil(60_000) { runBlocking { ok() } }

    @Test fun g1_homeShowsUserPendingBadgeAndLinks() {
        // The pending count comes from the server after seeding, and the badge is only checked
        // when that count is above zero.
        val pending = runBlocking { c.cloud.seedYuanMemories(); c.cloud.listYuanMemories("pending").size }
        show { MineScreen() }
        waitText(Accounts.EMAIL)
        if (pending > 0) waitText("新记 $pending 条")
        click("订阅与追踪"); assertTrue(Shell.subsOpen.value)
        click("执行动作"); assertTrue(Shell.execOpen.value)
        // Shell flags are global, so the pages opened here are closed again for later tests.
        Shell.subsOpen.value = false; Shell.execOpen.value = false
    }

    @Test fun g2_subsPageListsAndOpensDetails() {
        // The page's callbacks write the payloads into these locals, which the waits below poll.
        var stock: StockDetailPayload? = null; var source: SourceDetailPayload? = null
        val mons = runBlocking { c.cloud.listMonitors().filter { it.status != "closed" } }
        show { SubsPage({}, { stock = it }, { source = it }) }
        waitText("我的订阅"); waitText("科技早知道")
        click("科技早知道"); rule.waitUntil(60_000) { source != null }
        assertEquals("sub-rss-1", source!!.sub.id)
        click("宁德时代"); rule.waitUntil(60_000) { stock != null }
        assertEquals("300750", stock!!.code)
        // Only the first non-closed monitor is tried, and the step is skipped when there is none;
        // the monitor detail is cleared afterwards.
        mons.firstOrNull()?.let { m -> click(m.name); assertEquals(m.id, Shell.monitorDetail.value?.id); Shell.monitorDetail.value = null }
    }

    @Test fun g3_stockAndLinkSubscriptionsAddedDuplicateAndBadLinkRefused() {
        showSubs()
        click("添加订阅")
        rule.onNode(hasSetTextAction()).performTextInput("五粮")
        // Search by name, pick the code from the results, then subscribe; 600519 is then refused
        // as already subscribed.
        click("000858"); click("订阅 五粮液（000858）")
        waitText("已订阅「五粮液」")
        until { c.cloud.listSubscriptions().any { it.feed_url == "000858" } }
        rule.onNode(hasSetTextAction()).performTextInput("茅台")
        click("600519"); click("订阅 贵州茅台（600519）")
        waitText("已经订阅过了")
        fun byLink(type: String, url: String, name: String) {
            addType(type); rule.onNode(hasSetTextAction()).performTextInput(url); click("按链接订阅")
            waitText("粘贴${type}的链接")  // 订上了才清空链接框
            assertTrue(rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty())
        }
        byLink("公众号", "https://mp.weixin.qq.com/s/techdaily", "公众号·techdaily")
        byLink("抖音号", "https://v.douyin.com/abc123/", "抖音·abc123")
        // Each link is stored with a type prefix plus the link's last path part, for example
        // techdaily under the first type.
        until { c.cloud.listSubscriptions().map { it.type to it.feed_url }.containsAll(listOf("wechat_mp" to "wechat_mp:techdaily", "douyin_watch" to "douyin:abc123")) }
        // After a successful link subscription the field is empty again, so this text is the only
        // input.
        rule.onNode(hasSetTextAction()).performTextInput("不是链接"); click("按链接订阅")
        waitText("链接不认识，换一个试试")
        // Only what this test added is deleted; 600519 was already subscribed and stays.
        runBlocking { c.cloud.listSubscriptions().filter { it.feed_url in listOf("000858", "wechat_mp:techdaily", "douyin:abc123") }.forEach { c.cloud.deleteSubscription(it.id) } }
    }

    @Test fun g6_scannedScreenshotSubscribesTheNewAccounts() {
        // Writes a few arbitrary bytes to a cache file that stands in for the picked screenshot.
        val shot = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        val act = shadowOf(rule.activity)
        // The picker starts an activity for a result, which Robolectric records; receiveResult
        // answers it with the file's Uri as if the user had picked it.
        fun pick() { click("扫截图批量订阅"); act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot))) }
        showSubs()
        click("添加订阅"); addType("公众号"); pick()
        waitText("认出 2 个「公众号」"); waitText("可自动拉取")
        click("订阅所选（2）")
        waitText("订阅了 2 个")
        // Uses >= so other accounts with matching names do not fail the count.
        until { c.cloud.listSubscriptions().count { it.type == "wechat_mp" && it.name.startsWith("替身账号") } >= 2 }
        // 再扫一次：都已订阅，清单里锁住，订阅键不可用
        pick()
        waitText("订阅所选（0）"); waitText("已订阅")
        runBlocking { c.cloud.listSubscriptions().filter { it.name.startsWith("替身账号") }.forEach { c.cloud.deleteSubscription(it.id) } }
    }

    @Test fun g7_douyinQrLogin() {
        showSubs()
        click("扫码登录")
        waitText("扫码登录抖音")
        rule.waitUntil(60_000) { SubsStore.dyLogin.value?.configured == true }
        waitText("已登录")
    }

    @Test fun g15_authorizedAccountsListed() {
        // The login is started and polled twice directly on c.stafd before the page is composed,
        // so the page only has to list an existing account.
        runBlocking { c.stafd.douyinLoginStart(); c.stafd.douyinLoginPoll(); c.stafd.douyinLoginPoll() }
        show { AccountsPage {} }
        waitText("抖音用户")
    }

    @Test fun g11_pushTimesSavedToPrefsAndThreads() {
        show { CustomPage {} }
        waitText("保存")
        val times = rule.onAllNodes(hasSetTextAction())
        // The fields take digits only, and the colon is added on save: "0715" in the first field
        // becomes morning_time "07:15", and "1245" in the fourth ends up as "12:45" in the
        // stock_daily thread's schedule.
        times[0].performTextReplacement("0715"); times[3].performTextReplacement("1245")
        click("保存")
        waitText("已保存，两路简报都排上了")
        until { c.cloud.getPreferences().morning_time == "07:15" && c.stafd.listThreads().any { it.scenario == "stock_daily" && "12:45" in it.schedule?.at_times.orEmpty() } }
    }

    @Test fun e11_notesSwitchedOffAndOn() {
        // Notes start enabled, so the first toggle turns them off.
        runBlocking { c.cloud.saveNotesDisabled(false) }
        show { CustomPage {} }
        waitText("只藏入口")
        switchBy("笔记"); waitText("已关闭，底栏不显示笔记入口")
        assertTrue(c.cloud.notesDisabled.value)
        switchBy("笔记"); waitText("已开启，底栏显示笔记入口")
        assertFalse(c.cloud.notesDisabled.value)
    }

    @Test fun a11_appLockSetUpDelayChangedAndRemoved() {
        show { CustomPage {} }
        waitText("安全 · 应用锁")
        switchBy("安全 · 应用锁")
        val pins = rule.onAllNodes(hasSetTextAction())
        // The two PINs differ, 1234 and 1243, so locking must be refused: the lock stays off and
        // only one node reads the lock button label.
        pins[0].performTextInput("1234"); pins[1].performTextInput("1243")
        click("上锁"); rule.waitUntil(60_000) { !c.lock.enabled && rule.onAllNodesWithText("上锁").fetchSemanticsNodes().size == 1 }
        pins[1].performTextReplacement("1234"); click("上锁")
        waitText("已上锁"); assertTrue(c.lock.enabled)
        // The five-minute choice is stored as the delay in seconds, 5 × 60 = 300.
        click("5 分钟"); assertEquals("300", c.lock.delay)
        switchBy("安全 · 应用锁")
        // Turning the lock off asks for the current PIN.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("1234")
        click("关闭应用锁"); waitText("应用锁已关")
        assertFalse(c.lock.enabled)
    }

    @Test fun g12_mailAndServerChanSavedAndDeleted() {
        // Both settings are cleared first, so the page opens with nothing configured.
        runBlocking { runCatching { c.cloud.deleteMail(); c.cloud.deleteServerChan() } }
        show { ExecPage {} }
        waitText("发件设置")
        // The first save button belongs to the mail section; saving with empty fields shows the
        // prompt that both fields are required.
        clickNode(rule.onAllNodesWithText("保存").fetchSemanticsNodes().first().id); waitText("邮箱地址和授权码都得有")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("me@qq.com")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("authcode")
        clickNode(rule.onAllNodesWithText("保存").fetchSemanticsNodes().first().id)
        waitText("配好了")
        // The server is expected to fill smtp_host from the address's domain.
        until { c.cloud.fetchMail()?.smtp_host == "smtp.qq.com" }
        rule.onNode(hasSetTextAction()).performTextInput("WRONGKEY1")
        click("保存"); waitText("SendKey 不对")
        rule.onNode(hasSetTextAction()).performTextReplacement("SCTabcdef123")
        // The saved key is shown only by its last four characters: "SCTabcdef123" gives "f123".
        click("保存"); waitText("SendKey 存好了"); waitText("尾号 f123")
        // The first remove button belongs to the mail section; the following click picks the last
        // drawn match, which is the confirm dialog's button.
        clickNode(rule.onAllNodesWithText("解除").fetchSemanticsNodes().first().id)
        click("解除"); waitText("已解除，小元不再替你发邮件")
        until { c.cloud.fetchMail() == null }
        // The same remove-then-confirm pair for the key section.
        click("解除"); click("解除"); waitText("已解除")
        until { c.cloud.fetchServerChan() == null }
    }
}
