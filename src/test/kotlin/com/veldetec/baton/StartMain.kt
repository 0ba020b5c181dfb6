/*
 * Runs the app locally. main starts the stub backends, passes the screenshot path through a system
 * property, and runs StartHost through JUnitCore, because Robolectric only hosts MainActivity
 * inside its own runner. StartHost waits until the cloud client reports ready, prints every text
 * in the semantics tree, and draws the newest window's root view into a PNG. The process exits
 * with 0 only if that single test passes.
 */
package com.veldetec.baton

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import com.veldetec.baton.stubs.Stubs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/** 本地启动：起两个替身后端，再在 Robolectric 里打开 MainActivity，打印首屏文字并存一张截图。 */
object StartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val u = Stubs.start()
        println("motuo ${u.motuo} · staffd ${u.staffd}")
        // The property carries the path into StartHost. With no argument, the file is
        // start-screen.png in the working directory.
        System.setProperty("baton.screenshot", args.firstOrNull() ?: "start-screen.png")
        val r = JUnitCore.runClasses(StartHost::class.java)
        r.failures.forEach { println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}

/** StartMain 的宿主：Robolectric 只在自己的 JUnit runner 里跑。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class StartHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() {
        // Waits up to 60 s for cloud readiness; waitUntil fails the test on timeout.
        rule.waitUntil(60_000) { StudioApp.container.cloud.ready.value }
        rule.waitForIdle()
        // Matches every node in the unmerged tree, so child texts print separately. Nodes without
        // a Text property contribute nothing.
        rule.onAllNodes(SemanticsMatcher("all") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty() }
            .forEach { println(it.text) }
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        val root = views.last()
        // The bitmap takes the root's laid-out size; a zero width or height makes createBitmap
        // throw. NATIVE graphics mode is what lets draw() produce real pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("baton.screenshot")!!)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
