/*
 * Runs MainActivity under Compose UI tests against the in-process stub backend. The tests cover
 * login, token refresh on resume and after a 401, logout, logout on all devices, the app lock with
 * PIN and biometrics, the confirm dialog, tab switching and the overlay pages. They reach app
 * state through StudioApp.container and the Shell state flows, and drive the UI by its visible
 * labels. Shell and Accounts state is global, so reset puts back the tab, the account-settings
 * overlay and the token lifetime after each test. Tests that create server data tag it with a
 * per-run suffix, so leftovers from earlier runs cannot match.
 */
package com.veldetec.baton.ui.app

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.components.Confirm
import com.veldetec.baton.ui.tasks.AgentSessionTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** 根与主壳：登录、续期、退出、应用锁、确认框、切 tab（都对着 stubs/ 的替身后端）。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp", shadows = [AgentSessionTest.MainLooperToast::class])
class AppShellTest {
    companion object {
        /**
         * BeforeClass, so the stubs are up before the rule launches MainActivity for the first
         * test.
         */
        @JvmStatic @BeforeClass fun stubs() { Stubs.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter read on each use, so it always returns the container the app holds at that moment.
     */
    private val c get() = StudioApp.container

    @After fun reset() {
        // Puts back the value that sessionRefreshedOnResumeAndAfter401 lowers to 600.
        Accounts.accessTtlSec = 3600
        Shell.tab.value = Shell.Tab.Home
        Shell.accountSettingsOpen.value = false
    }

    private fun waitText(t: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** 等条件成立；每轮先让主线程跑空（Dispatchers.Main 上的续体要靠它）。 */
    private fun until(cond: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); cond() }

    private fun login(email: String = Accounts.EMAIL) {
        // Waits for the ready flag first, then logs in on the test thread. Login counts as done
        // only once the home tab label appears.
        until { c.cloud.ready.value }
        runBlocking { c.cloud.login(email, Accounts.PASSWORD) }
        waitText("首页")
    }

    /** 进后台再回前台（ON_STOP → ON_START）。 */
    private fun backgroundAndBack() {
        // The return to the foreground is what makes the later tests refresh tokens, lock the app
        // again and reload the home projects.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun loginWithEmailAndPassword() {
        waitText("登录")
        rule.onNodeWithText("登录").performClick()
        waitText("填邮箱和密码")
        // The two text fields come in order, email then password. The same handles are reused
        // after the wrong-password attempt.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(Accounts.EMAIL)
        fields[1].performTextInput("wrong")
        rule.onNodeWithText("登录").performClick()
        waitText("邮箱或密码不对")
        // Clears the field first; otherwise the correct password would be appended to "wrong".
        fields[1].performTextClearance()
        fields[1].performTextInput(Accounts.PASSWORD)
        rule.onNodeWithText("登录").performClick()
        waitText("首页")
        assertEquals(Accounts.EMAIL, c.cloud.user.value?.email)
    }

    @Test fun sessionRefreshedOnResumeAndAfter401() {
        Accounts.accessTtlSec = 600 // 15 分钟内到期 → 回前台就续
        login()
        val t0 = c.secure.get("access_token")
        backgroundAndBack()
        // A changed access token shows that returning to the foreground refreshed the session.
        until { c.secure.get("access_token") != t0 }
        val t1 = c.secure.get("access_token")
        Accounts.expireAccessTokens() // 服务端判过期 → 401 → 续期重试
        // listSubscriptions must succeed even though the server rejects the stored token, so the
        // 401 path refreshed and retried. The token then changes again, and the user stays logged
        // in.
        assertTrue(runBlocking { c.cloud.listSubscriptions() }.isNotEmpty())
        assertNotEquals(t1, c.secure.get("access_token"))
        assertTrue(c.cloud.loggedIn.value)
    }

    @Test fun logoutAndLogoutEverywhere() {
        login()
        rule.onNodeWithText("我").performClick()
        rule.onNodeWithText("账号设置").performClick()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        until { !c.cloud.loggedIn.value }
        waitText("登录")

        login()
        // Keeps the refresh token so the last assertion can check that the stub no longer accepts
        // it.
        val rt = c.secure.get("refresh_token")
        // 登出所有设备没送到：这台还登着，并说一声
        val motuo = System.getProperty("baton.motuoUrl")
        // Points motuo at a port that was bound and then released, so nothing listens there and
        // the logout-everywhere request fails. The real URL is put back once the toast appears.
        System.setProperty("baton.motuoUrl", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        rule.onNodeWithText("登出所有设备").performScrollTo().performClick()
        rule.onNodeWithText("全部登出").performClick()
        until { ShadowToast.getLatestToast() != null }
        System.setProperty("baton.motuoUrl", motuo)
        // A failed logout-everywhere shows a toast and leaves this device signed in.
        assertTrue(c.cloud.loggedIn.value)
        rule.onNodeWithText("登出所有设备").performScrollTo().performClick()
        rule.onNodeWithText("全部登出").performClick()
        until { !c.cloud.loggedIn.value }
        // After the second, successful attempt, refreshing with the old token gives null.
        assertNull(Accounts.refresh(rt))
    }

    /** 换了账户，小元的对话跟着换：各看各的，第一句开各自的会话；换回来还是原来那场。 */
    @Test fun chatFollowsTheSignedInAccount() {
        // A base-36 nanosecond suffix keeps the message texts unique across runs against the same
        // stubs.
        val tag = System.nanoTime().toString(36)
        val chat = c.chat
        // say waits until the stub's echo "收到：「text」" appears and the chat is no longer busy.
        fun say(t: String) { assertTrue(chat.send(t)); until { chat.msgs.value.any { it.text.startsWith("收到：「$t」") } && !chat.busy.value } }
        // logout expects account settings to be open already; the navigation before the first call
        // opens it, and nothing closes it afterwards.
        fun logout() { rule.onNodeWithText("退出登录").performScrollTo().performClick(); until { !c.cloud.loggedIn.value } }
        login(); say("甲$tag")
        val sid = chat.currentSid
        rule.onNodeWithText("我").performClick()
        rule.onNodeWithText("账号设置").performClick()
        logout()
        login(Accounts.EMAIL2)
        // The second account must start with an empty chat before it speaks.
        until { chat.msgs.value.isEmpty() }
        say("乙$tag")
        assertTrue(chat.msgs.value.none { "甲$tag" in it.text })
        // The new session is stored under the second stub user.
        assertTrue(StaffdStub.users["u-demo2"]!!.sessions.containsKey(chat.currentSid))
        logout()
        login()
        // Switching back to the first account restores its earlier session id and its first
        // message.
        until { chat.currentSid == sid && chat.msgs.value.any { it.text == "甲$tag" } }
    }

    @Test fun appLockDelayPinAndForgot() {
        login()
        // Sets PIN 1234 twice, no biometrics and a 60-second delay; the lock screen appears right
        // after setup.
        runBlocking { c.lock.setupLock("1234", "1234", false, "60") }
        waitText("Studio 已锁定")
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        until { !c.lock.locked.value }
        waitText("首页")
        backgroundAndBack() // 不到 60 秒：不锁
        assertFalse(c.lock.locked.value)
        // "now" makes the next return from the background lock at once.
        c.lock.setDelay("now")
        backgroundAndBack()
        waitText("Studio 已锁定")

        // A draft is set before the reset; the wipe must then leave chat messages and notes empty
        // and go back to login.
        c.chat.input.value = "草稿"
        rule.onNodeWithText("忘记密码？").performClick()
        rule.onNodeWithText("清空并退出").performClick()
        until { !c.cloud.loggedIn.value }
        assertTrue(c.chat.msgs.value.isEmpty())
        assertTrue(c.notes.notes.value.isEmpty())
        waitText("登录")
    }

    @Test fun appLockBiometric() {
        val bm = rule.activity.getSystemService(BiometricManager::class.java)
        // The Robolectric shadow reports that biometrics are available, so the lock screen offers
        // the biometric button.
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(true)
        login()
        runBlocking { c.lock.setupLock("1234", "1234", true, "now") }
        waitText("生物解锁")
        rule.onNodeWithText("生物解锁").performClick()
        // getCurrentPrompt is wrapped in runCatching because it may throw before any prompt
        // exists; the loop polls until one is shown.
        until { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { !c.lock.locked.value }
        waitText("首页")
    }

    @Test fun confirmDialog() {
        var result: Boolean? = null
        // Launched on Main because appConfirm suspends until a button is pressed. until drains the
        // main looper each round, so the result gets written.
        CoroutineScope(Dispatchers.Main).launch { result = Confirm.appConfirm("删掉这条？") }
        waitText("删掉这条？")
        rule.onNodeWithText("确定").performClick()
        until { result == true }
        // result is still true from the first round, so the wait below holds until cancel changes
        // it to false.
        CoroutineScope(Dispatchers.Main).launch { result = Confirm.appConfirm("删掉这条？") }
        waitText("删掉这条？")
        rule.onNodeWithText("取消").performClick()
        until { result == false }
    }

    @Test fun switchTabs() {
        login()
        rule.onNodeWithText("资讯").performClick()
        waitText("简报")
        rule.onNodeWithText("笔记").performClick()
        assertEquals(Shell.Tab.Notes, Shell.tab.value)
        rule.onNodeWithText("我").performClick()
        waitText("订阅与追踪")
        assertEquals(Shell.Tab.Mine, Shell.tab.value)
        // Flipping notesDisabled directly must remove the Notes tab, so the wait below looks for
        // zero matching nodes.
        c.cloud.notesDisabled.value = true // 关了笔记：tab 栏不再有「笔记」
        rule.waitUntil(60_000) { rule.onAllNodesWithText("笔记").fetchSemanticsNodes().isEmpty() }
    }

    /** 首页与「我」里的入口各打开 AppRoot 叠上的那一页，页里的 ←/关闭 再收起。 */
    @Test fun entriesOpenAndCloseTheirPages() {
        login()
        // page taps an entry, waits for its open flag, clicks the last control labelled close, by
        // text or content description, and then waits for the flag to clear.
        fun page(entry: String, open: MutableStateFlow<Boolean>, close: String = "返回") {
            // 点入口走它的点击动作：首页数据晚到把它挤动时，注入的按下与抬起会落在两处
            rule.onAllNodesWithText(entry, substring = true).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            until { open.value }
            rule.waitUntil(60_000) { rule.onAllNodes(hasText(close) or hasContentDescription(close)).fetchSemanticsNodes().isNotEmpty() }
            // onLast takes the last match when the page and the screen beneath it both carry the
            // same close label.
            rule.onAllNodes(hasText(close) or hasContentDescription(close)).onLast().performClick()
            until { !open.value }
        }
        // The timer page closes with 关闭 instead of the default 返回.
        page("到点自动帮你干活", Shell.timerOpen, "关闭")
        page("或者直接跟小元说句话", Shell.chatOpen)
        rule.onNodeWithText("我").performClick()
        waitText("订阅与追踪")
        page("订阅与追踪", Shell.subsOpen)
        page("我的记忆", Shell.memoryOpen)
        page("自定义功能", Shell.customOpen)
        page("执行动作", Shell.execOpen)
        page("账号设置", Shell.accountSettingsOpen)
        page("授权账号", Shell.accountsOpen)
    }

    /** 首页点开项目里的任务：主壳盖上它的任务页，历史拉进来；返回回到首页。 */
    @Test fun taskOnHomeOpensItsAgentSession() {
        val tag = System.nanoTime().toString(36)
        login()
        // The project and task are created straight through the client against the stubs. The tag
        // keeps the home entries unique.
        val pid = runBlocking { c.stafd.createProject("项目$tag", "cloud", "", "", "") }.id
        val sid = runBlocking { c.stafd.createAgentSession(pid, "任务$tag", null, null) }
        backgroundAndBack()   // 回前台时首页重拉项目
        // Opens the project first, then the task inside it.
        for (t in listOf("项目$tag", "任务$tag")) { waitText(t); rule.onAllNodesWithText(t).onFirst().performScrollTo().performClick() }
        until { Shell.agentSession.value?.sid == sid }
        // The stub's echo of the task title shows that the history was pulled into the task page.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("收到：「任务$tag」", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("返回")).onLast().performClick()
        until { Shell.agentSession.value == null }
        // 首页回到空的样子：别的用例要从空状态点「跟小元说句话」
        until { runBlocking { c.stafd.projectSessions(pid) }.none { it.state == "queued" || it.state == "running" } }
        runBlocking { c.stafd.deleteProject(pid) }
    }
}
