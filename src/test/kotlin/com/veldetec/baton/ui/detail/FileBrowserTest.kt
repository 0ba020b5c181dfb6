/*
 * Tests the folder browser against real directories that the staffd stub serves: a PC share and a
 * cloud disk. Each test seeds a tagged subfolder holding a text file, a binary file and a PNG,
 * composes FileBrowserScreen for one FsBrowseRef, drives it by text and content description, and
 * then checks the files on disk. until lets the main thread go idle before every check, because
 * the screen's coroutines resume on the Dispatchers.Main that the rule is built with. Uploads go
 * through the activity-result path: the picker intent is caught and answered with a file Uri.
 */
package com.veldetec.baton.ui.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.veldetec.baton.StudioApp
import com.veldetec.baton.withComponentActivity
import com.veldetec.baton.core.staffd.FsShare
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.FsBrowseRef
import com.veldetec.baton.ui.app.Shell
import com.veldetec.baton.ui.components.ConfirmHost
import com.veldetec.baton.ui.theme.StudioTheme
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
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

/** Folder browser (J1–J8) on the staffd stub's real folders, composed with StudioApp.container. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {
    /**
     * Built with Dispatchers.Main as its effect context; this API needs the experimental opt-in.
     */
    @OptIn(ExperimentalTestApi::class) private val rule = createAndroidComposeRule(ComponentActivity::class.java, Dispatchers.Main)
    @get:Rule val rules: RuleChain = withComponentActivity(rule)
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()
    // 两个文件夹跨用例保留：每次用带后缀的子文件夹
    private val tag = "fb-" + System.nanoTime().toString(36)
    /**
     * The share is read-write on device stub-pc; the cloud-disk ref has no device and sets
     * cloudDisk.
     */
    private val share = FsBrowseRef(FsShare("baton-share", "rw"), "stub-pc")
    private val cloud = FsBrowseRef(FsShare("云盘", "rw"), "", cloudDisk = true)

    @Before fun setUp() = runBlocking {
        Stubs.start()
        c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD)
        // Adds stub-pc to every stub user's device list if missing, under each user's lock, so the
        // share ref finds its device online; the offline test uses a device not in that list.
        StaffdStub.users.values.forEach { u -> synchronized(u) { if ("stub-pc" !in u.devices) u.devices += "stub-pc" } }
        // agentSession is global Shell state, so it is cleared for j6 to see it go from null to
        // set.
        Shell.agentSession.value = null
    }

    /**
     * Returns the tag folder, the parent of docs, so callers reach docs through it; b.bin holds
     * four bytes that are not text and pic.png is a 4×4 image.
     */
    private fun seed(root: File): File = File(root, "$tag/docs").apply {
        mkdirs()
        File(this, "a.txt").writeText("hello")
        File(this, "b.bin").writeBytes(byteArrayOf(0, -1, -2, 3))
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(this, "pic.png"))
    }.parentFile

    private fun show(ref: FsBrowseRef) = rule.setContent { StudioTheme { Box { FileBrowserScreen(ref); ConfirmHost() } } }
    private fun waitText(t: String) = until { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** 等条件成立；每轮先让主线程跑空（页面的协程在主线程上续跑，如同在真机上）。 */
    private fun until(ok: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); ok() }
    /** 点写着 [t] 的（有几个就点最后画的那个：弹框里的确认键）。 */
    private fun click(t: String) {
        waitText(t)
        val id = rule.onAllNodesWithText(t).fetchSemanticsNodes().last().id
        rule.onNode(SemanticsMatcher("id $id") { it.id == id }).also { runCatching { it.performScrollTo() } }.performClick()
    }
    private fun tap(desc: String) {
        until { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(desc).performClick()
    }
    /**
     * Waits until the upload tap has launched a picker, then answers it with the file's Uri.
     */
    private fun pick(f: File) {
        click("上传")
        val act = shadowOf(rule.activity)
        until { act.peekNextStartedActivityForResult() != null }
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test fun j1_j2_j3_browsePreviewEditSave() {
        val docs = File(seed(StaffdStub.shareDir), "docs")
        show(share)
        click(tag); click("docs"); waitText("pic.png")
        // The binary file must open a can't-preview notice, closed by the node described as close.
        click("b.bin"); waitText("这里看不了")
        tap("关闭")
        click("pic.png"); tap("pic.png")
        click("a.txt"); waitText("hello"); click("编辑")
        rule.onNode(hasSetTextAction()).performTextReplacement("hello world")
        click("保存"); waitText("已保存「a.txt」")
        assertEquals("hello world", File(docs, "a.txt").readText())
        // 打开后别处改过：expect_mtime 对不上，被拒，编辑器留着
        click("a.txt"); click("编辑")
        // Moving the mtime back 5 seconds makes it differ from the value read at open even if the
        // write lands in the same timestamp tick.
        File(docs, "a.txt").apply { writeText("changed"); setLastModified(lastModified() - 5000) }
        rule.onNode(hasSetTextAction()).performTextReplacement("mine")
        click("保存"); waitText("文件在别处改过了")
        assertEquals("changed", File(docs, "a.txt").readText())
    }

    @Test fun j1_offlineDeviceSaysSo() {
        show(FsBrowseRef(FsShare("baton-share", "rw"), "gone-pc"))
        waitText("电脑「gone-pc」不在线")
    }

    /**
     * A new folder with an existing name must be refused; a new one is created, renamed and
     * checked on disk, then files are deleted into the trash and one trash entry is purged.
     */
    @Test fun j4_j5_j7_cloudDeleteTrashPurgeMkdirRename() {
        val dir = seed(StaffdStub.cloudDiskDir)
        show(cloud)
        click(tag)
        click("新建文件夹"); rule.onNode(hasSetTextAction()).performTextReplacement("docs"); click("确定")
        waitText("已经有同名的了")
        click("新建文件夹"); rule.onNode(hasSetTextAction()).performTextReplacement("new"); click("确定")
        until { File(dir, "new").isDirectory }
        tap("改名「new」")
        rule.onNode(hasSetTextAction()).performTextReplacement("renamed"); click("确定")
        waitText("renamed")
        assertTrue(File(dir, "renamed").isDirectory && !File(dir, "new").exists())
        click("docs"); waitText("a.txt")
        tap("删除「a.txt」"); click("取消")
        assertTrue(File(dir, "docs/a.txt").exists())
        // For each file the confirm prompt must show before confirming, and the wait lasts until
        // both the file and its delete button are gone.
        for (n in listOf("a.txt", "b.bin")) { tap("删除「$n」"); waitText("删除「$n」？"); click("删除"); until { !File(dir, "docs/$n").exists() && rule.onAllNodesWithContentDescription("删除「$n」").fetchSemanticsNodes().isEmpty() } }
        click("回收站"); waitText("原位置 /$tag/docs/a.txt"); waitText("原位置 /$tag/docs/b.bin")
        // Counts purge buttons while no dialog is open, which is one per trash row; after a
        // confirmed purge there must be one fewer.
        val purge = { rule.onAllNodesWithText("彻底删除").fetchSemanticsNodes().size }
        val rows = purge()
        click("彻底删除"); click("取消")
        click("彻底删除"); click("彻底删除")
        until { purge() == rows - 1 }
        waitText("已彻底删除")
    }

    @Test fun j6_j8_uploadAndWorkOnFolder() {
        val dir = seed(StaffdStub.shareDir)
        show(share)
        click(tag); waitText("docs")
        val f = File(app.cacheDir, "up.txt").apply { writeText("uploaded") }
        // The uploaded file is stored in the tag folder under a fixed name, not its picked name.
        pick(f); waitText("已上传")
        assertEquals("uploaded", File(dir, "上传的文件").readText())
        // 20 MB plus one byte (20,971,521 bytes) is just over the limit, so the upload must be
        // refused and no big.bin may appear.
        val big = File(app.cacheDir, "big.bin").apply { writeBytes(ByteArray(20 * 1024 * 1024 + 1)) }
        pick(big); waitText("超过 20MB")
        click("docs"); waitText("a.txt")
        click("在这干活")
        until { Shell.agentSession.value != null }
        val ref = Shell.agentSession.value!!
        val p = runBlocking { c.stafd.listProjects() }.single { it.id == ref.projectId }
        // The new project must be named docs, with source desktop, this device and share, the path
        // tag/docs, and an empty session id.
        assertEquals(listOf("docs", "desktop", "stub-pc", "baton-share", "$tag/docs", ""),
            listOf(p.name, p.source, p.device, p.share, p.path, ref.sid))
        // 再点一次：找到同一个项目，不再新建
        val n = runBlocking { c.stafd.listProjects() }.size
        // agentSession is cleared so the wait can see the second tap set it again.
        Shell.agentSession.value = null
        click("在这干活")
        until { Shell.agentSession.value != null }
        assertEquals(ref, Shell.agentSession.value)
        assertEquals(n, runBlocking { c.stafd.listProjects() }.size)
        assertFalse(File(dir, "big.bin").exists())
    }
}
