/*
 * Drives the home-tab TasksScreen under Robolectric against the stub servers. Each test checks
 * what renders and also the shared state behind it: Shell's navigation flows, HomeCache, the
 * container's stores and the staffd stub's records. Before every test, setUp starts the stubs,
 * logs in, restores the staffd step delay, gives every stub user the "stub-pc" device and resets
 * Shell to the Home tab with nothing open. Each test seeds projects or tasks through
 * container.stafd and then calls show(). The helpers poll the semantics tree for up to 60 seconds,
 * and they find per-row buttons by the closest vertical centre, because every row repeats the same
 * labels.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.core.tasks.TaskTpl
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.app.AppRoot
import com.veldetec.baton.ui.app.FsBrowseRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.theme.StudioTheme
import kotlin.math.abs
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

/** Home tab (B1–B15) on the stub servers: TasksScreen composed with StudioApp.container and the confirm host. */
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {
    private val rule = createComposeRule()
    /**
     * Only this chain carries the rule annotation, so the compose rule runs in whatever order
     * withComponentActivity builds around it.
     */
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    /**
     * This is a getter, so each use reads StudioApp.container afresh instead of holding one
     * instance for the whole test.
     */
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()
    // 替身数据跨用例保留：名字都带这次的后缀
    private val tag = System.nanoTime().toString(36)

    @Before fun setUp() = runBlocking {
        Stubs.start()
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
        // b5 raises the delay to 1500 ms and lowers it again partway through. Restoring it here
        // keeps a failed b5 from slowing every later test.
        StaffdStub.stepMs = 80
        // The membership check keeps repeated runs from adding the device twice. b8_b9 unbinds
        // stub-pc, so this line puts it back for the tests that follow. The lock on each user
        // object guards against the stub mutating its device list while this runs.
        StaffdStub.users.values.forEach { u -> synchronized(u) { if ("stub-pc" !in u.devices) u.devices += "stub-pc" } }
        // These flows outlive a single test. b4, b12 and b14 assert on them, so each test must
        // start from null and false.
        Shell.agentSession.value = null; Shell.fsBrowser.value = null; Shell.chatOpen.value = false; Shell.timerOpen.value = false
        Shell.tab.value = Shell.Tab.Home
    }

    /**
     * ConfirmHost sits beside the screen in the Box, so confirmation and error dialogs such as the
     * delete prompts and "删不了" can appear over it.
     */
    private fun show() = rule.setContent { StudioTheme { Box { TasksScreen(); ConfirmHost() } } }
    private fun project(name: String) = runBlocking { c.stafd.createProject(name, "cloud", "", "", name) }
    /**
     * This returns the new session's id, which b2_b3 later expects as the sid of the opened
     * AgentSessionRef.
     */
    private fun task(pid: String, goal: String) = runBlocking { c.stafd.createAgentSession(pid, goal, null, null) }
    /**
     * The wait passes only when no session of the project is queued or running. It therefore
     * depends on the staffd stub advancing sessions every stepMs.
     */
    private fun idle(pid: String) = rule.waitUntil(60_000) {
        runBlocking { c.stafd.projectSessions(pid) }.none { it.state == "queued" || it.state == "running" }
    }
    /**
     * The match is on substrings. For example, "删项目x" also matches the dialog title "删除项目「删项目x」？",
     * so waitGone on a project name waits for the dialog to close as well.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = rule.waitUntil(60_000) { has(t) }
    private fun waitGone(t: String) = rule.waitUntil(60_000) { !has(t) }
    /**
     * onNodeWithText fails when more than one node matches, so [t] must be unique on screen.
     * performScrollTo needs a scrollable ancestor.
     */
    private fun tap(t: String) { waitText(t); rule.onNodeWithText(t, substring = true).performScrollTo().performClick() }
    /**
     * Unlike has(), this uses exact text, so [t] must be a node's whole text and must match
     * exactly one node.
     */
    private fun y(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.center.y
    /** 离 [t] 那一行很近的红点。 */
    private fun dotNear(t: String) =
        rule.onAllNodesWithContentDescription("新动静").fetchSemanticsNodes().any { abs(it.boundsInRoot.center.y - y(t)) < 40 }
    /** 点离 [t] 最近的那个按钮 [label]（每行都有一样的；text=false 时按图标说明找）。 */
    private fun clickNear(t: String, label: String, text: Boolean = false) {
        val all = if (text) rule.onAllNodesWithText(label) else rule.onAllNodesWithContentDescription(label)
        // This does not wait, and minBy throws when no node carries the label, so the caller must
        // first make sure the rows are shown. Example: if buttons sit at y=100 and y=300 and the
        // row text is at y=310, the button at 300 is picked.
        val node = all.fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y(t)) }
        // The label alone matches every row, so the chosen node is addressed by its semantics id.
        rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performScrollTo().performClick()
    }

    /**
     * This test composes the whole AppRoot rather than TasksScreen. Seeing the project and the
     * routines card, and the project landing in HomeCache, shows that the default Home tab renders
     * this screen.
     */
    @Test fun b0_homeTabOfTheShellIsThisScreen() {
        val p = project("主壳里$tag")
        rule.setContent { StudioTheme { AppRoot() } }
        waitText("主壳里$tag")
        waitText("到点自动帮你干活")
        assertTrue(HomeCache.projects.value.any { it.id == p.id })
    }

    @Test fun b1_projectsNewestFirstAndCached() {
        // The pause makes the two projects' creation times at least a second apart, so their
        // newest-first order is decided by the data.
        project("旧项目$tag"); Thread.sleep(1100); project("新项目$tag")
        show()
        waitText("旧项目$tag"); waitText("新项目$tag")
        assertTrue(y("新项目$tag") < y("旧项目$tag"))
        assertTrue(HomeCache.loaded)
        val cached = HomeCache.projects.value
        // The cached list must already be in RefreshProjectsComparator order, so sorting it again
        // gives the same list.
        assertEquals(cached.sortedWith(RefreshProjectsComparator()), cached)
        assertTrue(cached.any { it.name == "新项目$tag" })
    }

    /**
     * Once both sessions settle, the project row shows a new-activity dot. Expanding the row
     * clears that dot and records the project in taskSeen, but each task keeps its own dot until
     * that task is opened.
     */
    @Test fun b2_b3_expandShowsTasksWithDotsThenOpenOne() {
        val p = project("展开$tag"); val s1 = task(p.id, "甲任务$tag"); task(p.id, "乙任务$tag")
        idle(p.id)
        show()
        waitText("展开$tag")
        assertTrue(dotNear("展开$tag"))
        tap("展开$tag")
        waitText("甲任务$tag"); waitText("乙任务$tag")
        assertTrue(dotNear("甲任务$tag") && dotNear("乙任务$tag"))
        rule.waitUntil(60_000) { !dotNear("展开$tag") }
        assertTrue(c.taskSeen.load().projects.containsKey(p.id))
        tap("甲任务$tag")
        // Opening a task points Shell at that session with the project's id, name, path and the
        // cloud source.
        assertEquals(AgentSessionRef(s1, p.id, p.name, p.path, "cloud"), Shell.agentSession.value)
        assertTrue(c.taskSeen.load().sessions.containsKey(s1))
        rule.waitUntil(60_000) { !dotNear("甲任务$tag") }
    }

    @Test fun b4_plusStartsADraftTask() {
        val p = project("开新任务$tag")
        show()
        waitText("开新任务$tag")
        // "新任务" is an icon's content description, so text stays false here.
        clickNear("开新任务$tag", "新任务")
        // An empty sid is what marks the opened session as a new draft rather than an existing
        // task.
        assertEquals(AgentSessionRef("", p.id, p.name, p.path, "cloud"), Shell.agentSession.value)
    }

    @Test fun b5_deleteProjectRefusedWhileBusyThenDone() {
        val p = project("删项目$tag")
        // With 1500 ms per step, the task is still running when deletion is attempted, so the
        // screen must refuse it.
        StaffdStub.stepMs = 1500
        task(p.id, "还在跑$tag")
        show()
        waitText("删项目$tag")
        clickNear("删项目$tag", "删除项目")
        waitText("删除项目「删项目$tag」？")
        // The exact text "删除项目" matches only the dialog's confirm button. The row icon has it only
        // as a content description, and the title holds longer text.
        rule.onNodeWithText("删除项目").performClick()
        waitText("删不了")
        rule.onNodeWithText("知道了").performClick()
        // Lowering the delay again lets the task finish, so the second delete is accepted.
        StaffdStub.stepMs = 80
        idle(p.id)
        clickNear("删项目$tag", "删除项目")
        rule.onNodeWithText("删除项目").performClick()
        waitGone("删项目$tag")
        // The check goes to the server as well as the UI, to prove the project was really deleted.
        assertTrue(runBlocking { c.stafd.listProjects() }.none { it.id == p.id })
    }

    @Test fun b6_deleteTask() {
        val p = project("删任务$tag"); val sid = task(p.id, "要删的$tag"); task(p.id, "留着的$tag")
        idle(p.id)
        show()
        tap("删任务$tag")
        waitText("要删的$tag")
        clickNear("要删的$tag", "删除任务")
        // "删除" is the confirm button of the task-delete dialog.
        rule.onNodeWithText("删除").performClick()
        waitGone("要删的$tag")
        assertTrue(has("留着的$tag"))
        // The deleted session must also be gone from the server, not just from the list.
        assertTrue(runBlocking { c.stafd.projectSessions(p.id) }.none { it.id == sid })
    }

    @Test fun b7_newCloudProjectSheet() {
        show()
        tap("新建")
        // Submitting with no name first must show the validation message and keep the sheet open.
        rule.onNodeWithText("创建").performClick()
        waitText("项目名不能为空")
        // This assumes the sheet has a single editable text field.
        rule.onNode(hasSetTextAction()).performTextInput("云项目$tag")
        rule.onNodeWithText("创建").performClick()
        waitGone("新建云端项目")
        waitText("云项目$tag")
        // The project must exist on the server with source "cloud", not only in the list.
        assertTrue(runBlocking { c.stafd.listProjects() }.any { it.name == "云项目$tag" && it.source == "cloud" })
    }

    @Test fun b8_b9_computersWithSharesRefreshAndUnbind() {
        show()
        // The computer row lists the stub's share directory by name.
        waitText("stub-pc"); waitText(StaffdStub.shareDir.name)
        tap("刷新")
        waitText("刷新")
        assertTrue(has("stub-pc"))
        clickNear("stub-pc", "删除电脑")
        waitText("删除电脑「stub-pc」？")
        rule.onNodeWithText("删除").performClick()
        // Removing the only bound computer leaves the empty-state text. setUp restores the device
        // for later tests.
        waitText("还没有归属于你的电脑")
    }

    @Test fun b10_b11_diskUsageAndFolderBrowser() {
        show()
        tap("已用")
        // The disk-usage entry opens the cloud disk at its root path "", flagged as cloudDisk.
        assertEquals(FsBrowseRef(FsShare("云盘", "rw"), "", cloudDisk = true), Shell.fsBrowser.value)
        tap(StaffdStub.shareDir.name)
        // A share tapped under a computer opens with that device name instead of the cloud-disk
        // flag.
        assertEquals(FsBrowseRef(FsShare(StaffdStub.shareDir.name, "rw"), "stub-pc"), Shell.fsBrowser.value)
    }

    @Test fun b12_templatesRunAgainAndDelete() {
        val p = project("模板项目$tag")
        val uid = c.cloud.currentUserId()
        val now = System.currentTimeMillis()
        c.taskTpl.save(uid, TaskTpl("t1$tag", p.name, p.id, p.name, "再跑一遍$tag", "有结果", null, now, now))
        // This template points at project id "gone-$tag", which is never created, so running it
        // must fail with "跑不了".
        c.taskTpl.save(uid, TaskTpl("t2$tag", "没了", "gone-$tag", "没了的项目", "项目已删$tag", "", null, now, now))
        show()
        waitText("再跑一遍$tag"); waitText("项目已删$tag")
        // "再跑" is a visible label, not a content description, so text = true.
        clickNear("项目已删$tag", "再跑", text = true)
        waitText("跑不了")
        rule.onNodeWithText("知道了").performClick()
        clickNear("再跑一遍$tag", "再跑", text = true)
        // Starting the run is asynchronous, so the test waits for Shell to receive the session
        // before reading it.
        rule.waitUntil(60_000) { Shell.agentSession.value != null }
        val ref = Shell.agentSession.value!!
        assertEquals(p.id, ref.projectId)
        // The run must be tied back to its template through the task record, and the server
        // session must carry the template's goal as its title.
        assertEquals("t1$tag", c.taskAcc.load(ref.sid)?.tplId)
        assertTrue(runBlocking { c.stafd.projectSessions(p.id) }.any { it.id == ref.sid && it.title == "再跑一遍$tag" })
        clickNear("项目已删$tag", "删除模板")
        rule.onNodeWithText("删除").performClick()
        waitGone("项目已删$tag")
        assertTrue(c.taskTpl.list(uid).none { it.id == "t2$tag" })
    }

    @Test fun b13_refreshOnResume() {
        show()
        // Waiting for the first load makes sure the project created next can only appear through
        // the resume refresh.
        rule.waitUntil(60_000) { HomeCache.loaded }
        project("回前台$tag")
        // Going to background and then foreground is what is expected to trigger the refresh.
        c.resume.onForegroundChanged(false); c.resume.onForegroundChanged(true)
        waitText("回前台$tag")
    }

    @Test fun b14_emptyStateTalksToXiaoyuan() {
        rule.waitUntil(60_000) {
            // Deletions that throw are swallowed, and the block repeats until the list is empty.
            // This covers projects that cannot be deleted yet, such as ones with busy sessions
            // left by earlier tests.
            runBlocking { c.stafd.listProjects().forEach { runCatching { c.stafd.deleteProject(it.id) } }; c.stafd.listProjects().isEmpty() }
        }
        show()
        tap("或者直接跟小元说句话")
        // The empty-state prompt opens chat instead of navigating.
        assertTrue(Shell.chatOpen.value)
    }

    @Test fun b15_routinesCard() {
        show()
        tap("到点自动帮你干活")
        assertTrue(Shell.timerOpen.value)
    }
}
