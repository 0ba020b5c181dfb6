/*
 * Exercises the notes tab end to end: MainActivity runs on the stub servers with a logged-in
 * account, and the test switches to the notes tab. Notes are seeded straight on the server through
 * c.cloud.putNote, then the UI is driven. Each outcome is checked on screen and, through server,
 * by polling the stored or trashed notes. Stub data persists across tests, so every title and body
 * carries a per-instance tag. That tag keeps waits and matches from hitting notes left by other
 * tests.
 */
package com.veldetec.baton.ui.notes

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.cloud.CloudNote
import com.veldetec.baton.core.cloud.NotePut
import com.veldetec.baton.core.fmt.epochToIso
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Notes tab (E1–E10) through the app: MainActivity on the stub servers, logged in, then the 「笔记」 tab. */
// 真实的文字排版：点链接要按位置找字符
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class NotesScreenTest {
    /**
     * Stubs start once per class, and their URLs go into the baton.* properties before any test
     * launches the activity.
     */
    companion object {
        @JvmStatic @BeforeClass fun stubs() {
            val u = Stubs.start()
            System.setProperty("baton.motuoUrl", u.motuo); System.setProperty("baton.staffdUrl", u.staffd)
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()
    // 替身服务的数据跨用例保留，标题都带上这次的后缀
    private val tag = System.nanoTime().toString(36)

    /**
     * The cloud client must be ready before login; waitForIdle in each poll lets the activity
     * finish starting.
     */
    @Before fun login() {
        rule.waitUntil(60_000) { rule.waitForIdle(); c.cloud.ready.value }
        runBlocking { c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }
        rule.waitForIdle() // 换了账户后 AppRoot 按新账户重读应用锁
    }
    /**
     * Shell.tab is global, so the next test's activity would otherwise open on the notes tab.
     */
    @After fun reset() { Shell.tab.value = Shell.Tab.Home }

    /** 点底栏的「笔记」（走它的点击动作，不靠注入的点按），等笔记页出来。 */
    private fun show() { waitText("笔记"); rule.onNodeWithText("笔记").performSemanticsAction(SemanticsActions.OnClick); waitText("回收站") }
    /**
     * Writes a note with a fresh random id straight to the server and returns that id; at becomes
     * the note's ISO timestamp, so history tests can backdate a version.
     */
    private fun seed(title: String, content: String, private: Boolean = false, at: Long = System.currentTimeMillis()) = runBlocking {
        UUID.randomUUID().toString().also { c.cloud.putNote(it, NotePut(title, content, false, private, epochToIso(at))) }
    }
    private fun waitText(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Polls the server's note list, or the trash when trash is true, until ok accepts it or 60 s
     * pass.
     */
    private fun server(trash: Boolean = false, ok: (List<CloudNote>) -> Boolean) = rule.waitUntil(60_000) {
        ok(runBlocking { if (trash) c.cloud.listTrashedNotes() else c.cloud.listNotes("").notes })
    }
    /**
     * onNodeWithText needs exactly one match, so the tagged title must appear once.
     */
    private fun open(title: String) { waitText(title); rule.onNodeWithText(title).performClick() }
    /** 点离 [title] 最近的那个 [action]（回收站每条都有一样的按钮）。 */
    private fun clickNear(title: String, action: String) {
        // Rows in the trash repeat the same buttons, so the one whose centre is vertically nearest
        // the title is clicked: with the title at y = 300 and buttons at 280 and 420, the one at
        // 280 wins.
        val y = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
        val node = rule.onAllNodesWithText(action).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
        rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performClick()
    }

    /**
     * Seeded server notes must show up in the list, and an edit made through the local store must
     * reach the server.
     */
    @Test fun e1_listPullsServerNotesAndPushesLocalEdits() {
        seed("甲$tag", "第一条"); seed("乙$tag", "第二条")
        show()
        waitText("甲$tag"); waitText("乙$tag")
        val row = c.notes.notes.value.first { it.title == "甲$tag" }
        // The edit goes through c.notes.touchNote, not the UI, so the poll on the server checks
        // only the push path.
        c.notes.touchNote(row.copy(content = "本机改过$tag"))
        server { l -> l.any { it.id == row.id && it.content == "本机改过$tag" } }
    }

    @Test fun e2_newNoteIsSavedAndPushed() {
        show()
        rule.onNodeWithContentDescription("新建笔记").performClick()
        // single asserts that exactly one title hint is showing, which means the editor is open.
        rule.onAllNodesWithText("标题").fetchSemanticsNodes().single()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("新笔记$tag")
        // No save button is pressed: typing into the title field alone must get the note onto the
        // server.
        server { l -> l.any { it.title == "新笔记$tag" } }
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("新笔记$tag")
    }

    @Test fun e3_openPreviewTapLinkThenEditAndSave() {
        // The body mixes a heading, a named link, an indented code block inside a list item and a
        // bare link at a line end, so the parsing cases in the comment below are all met in one
        // note.
        val id = seed("预览$tag", "# 大标题\n\n[Open the docs](https://example.com/doc)\n\n- 条目\n  ```\n  code\n  ```\n尾巴$tag\nhttps://example.com/bare\n下一行")
        show(); open("预览$tag")
        waitText("大标题")
        rule.onNodeWithText("Open the docs").performClick()
        // peek waits without consuming; nextStartedActivity then removes the intent, so the second
        // link's check sees only its own launch.
        rule.waitUntil(60_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://example.com/doc", shadowOf(app).nextStartedActivity.dataString)
        // 缩进的代码块照样收尾；行尾的裸链接不吞下一行
        rule.waitUntil(60_000) { rule.onAllNodesWithText("尾巴$tag").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("https://example.com/bare").performClick()
        rule.waitUntil(60_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://example.com/bare", shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithText("编辑").performClick()
        // In edit mode the second text field is the body.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("补一句$tag")
        server { l -> l.any { it.id == id && "补一句$tag" in it.content } }
    }

    @Test fun e4_focusRequestOpensTheNote() {
        val id = seed("聚焦$tag", "第一行\n\n打开才看得到$tag")
        show(); waitText("聚焦$tag")
        // An unknown id is consumed and cleared without opening anything; a real id opens that
        // note and is cleared too.
        Shell.noteFocus.value = "not-a-note"
        rule.waitUntil(60_000) { Shell.noteFocus.value == null }
        Shell.noteFocus.value = id
        waitText("打开才看得到$tag")
        assertNull(Shell.noteFocus.value)
    }

    @Test fun e5_deleteMovesTheNoteToTheTrash() {
        val id = seed("要删$tag", "x")
        show(); open("要删$tag")
        rule.onNodeWithText("删除").performClick()
        // The note leaves the list, and the server must then list it in the trash.
        waitGone("要删$tag")
        server(trash = true) { l -> l.any { it.id == id } }
    }

    @Test fun e6_trashRestoreOneAndPurgeAnother() {
        val a = seed("回收甲$tag", "a"); val b = seed("回收乙$tag", "b"); val p = seed("回收私$tag", "回收秘$tag", private = true)
        runBlocking { c.cloud.deleteNote(a); c.cloud.deleteNote(b); c.cloud.deleteNote(p) }
        show()
        rule.onNodeWithText("回收站").performClick()
        waitText("回收甲$tag"); waitText("回收乙$tag"); waitText("回收私$tag")
        // A private note in the trash shows its title but never its body.
        rule.onNodeWithText("回收秘$tag", substring = true).assertDoesNotExist()
        clickNear("回收甲$tag", "恢复")
        waitGone("回收甲$tag")
        clickNear("回收乙$tag", "彻底删除")
        waitGone("回收乙$tag")
        server(trash = true) { l -> l.none { it.id == a || it.id == b } }
        // The restored note is back among live notes and not deleted; the purged one is in neither
        // list.
        server { l -> l.any { it.id == a && !it.deleted } && l.none { it.id == b } }
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("回收甲$tag")
    }

    @Test fun e7_historyShowsTheOldVersionAndReverts() {
        val now = System.currentTimeMillis()
        // The first version is dated 60 s before the second, so history has an older version to
        // show.
        val id = seed("历史$tag", "旧内容$tag", at = now - 60_000)
        runBlocking { c.cloud.putNote(id, NotePut("历史$tag", "新内容$tag", false, false, epochToIso(now))) }
        show(); open("历史$tag")
        waitText("新内容$tag")
        rule.onNodeWithText("历史").performClick()
        open("历史$tag")
        waitText("恢复到这个版本"); waitText("旧内容$tag")
        rule.onNodeWithText("恢复到这个版本").performClick()
        waitGone("恢复到这个版本")
        // After the revert the old text is back on screen, and the server holds it as the current
        // content.
        rule.onNodeWithText("旧内容$tag").assertExists()
        server { l -> l.any { it.id == id && it.content == "旧内容$tag" } }
    }

    @Test fun e8_privateNoteNeedsTheLockPinAndShakesOnAWrongOne() {
        // Sets up the app lock with PIN 2468 and unlocks it, so the private note asks for that
        // same PIN.
        runBlocking { c.lock.setupLock("2468", "2468", false, "60"); c.lock.unlockWithPin("2468") }
        seed("私密$tag", "秘密内容$tag", private = true)
        show(); open("私密$tag")
        rule.onNodeWithText("输入应用锁密码查看").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("1357")
        waitText("密码不对")
        // performTextInput adds to the field's text, so this passes only if the field was emptied
        // after the wrong PIN.
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        waitText("秘密内容$tag")
    }

    @Test fun e9_holdToTalkAddsTheTranscriptToTheNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StaffdStub.nextTranscript = "语音记下$tag"
        show()
        rule.onNodeWithContentDescription("新建笔记").performClick()
        // Presses without releasing; the compose clock is advanced 400 ms and the test waits until
        // at least a second has been recorded before releasing.
        rule.onNodeWithText("按住说话").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(400)
        rule.waitUntil(60_000) { c.voice.elapsedSec.value >= 1 }
        rule.onNodeWithText("正在听，松手记进笔记").performTouchInput { up() }
        // The stub returns the transcript set above, and it must end up as a note's content on the
        // server.
        server { l -> l.any { it.content == "语音记下$tag" } }
    }

    @Test fun e10_copyFlashesThenResets() {
        seed("复制$tag", "要复制的字$tag")
        show(); open("复制$tag")
        rule.onNodeWithText("复制").performClick()
        waitText("已复制")
        // The copied text is read back from the system clipboard service.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("要复制的字$tag", clip?.getItemAt(0)?.text.toString())
        waitGone("已复制")
        // After the confirmation fades the copy label is back.
        assertTrue(rule.onAllNodesWithText("复制").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun e12_switchingLoginSwapsTheLocalNotes() {
        seed("甲的$tag", "x")
        show(); waitText("甲的$tag")
        // Logs out and lets the UI settle before logging in again, so the screen reacts to the
        // account change.
        fun relogin(email: String) { c.cloud.logout(); rule.waitForIdle(); runBlocking { c.cloud.login(email, Accounts.PASSWORD) } }
        relogin(Accounts.EMAIL2)
        seed("乙的$tag", "y"); waitText("乙的$tag")
        // The first account's note must not show while the second account is logged in, and
        // switching back swaps the lists again.
        assertTrue(rule.onAllNodesWithText("甲的$tag").fetchSemanticsNodes().isEmpty())
        relogin(Accounts.EMAIL)
        waitText("甲的$tag"); waitGone("乙的$tag")
    }
}
