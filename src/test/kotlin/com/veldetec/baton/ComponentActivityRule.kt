/*
 * Builds a rule chain that prepares Robolectric before the wrapped compose rule launches anything:
 * it registers ComponentActivity with the shadow package manager and clears frame and dispatch
 * state left over from an earlier test. The outer rule must wrap the compose rule so that the
 * activity resolves and the UI dispatcher is running when the compose rule starts it.
 */
package com.veldetec.baton

import android.content.ComponentName
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 清单里没有 ComponentActivity：先登记，再让 compose 规则 [rule] 起它。 */
fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // Both steps run before base.evaluate(), which runs the compose rule and then the test
        // body.
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            resumeUiDispatcher()
            base.evaluate()
        }
    }
}.around(rule)

/**
 * 上个用例收尾时后台线程还在写界面状态，AndroidUiDispatcher 为此排的那次分派会随 Robolectric 清空主线程队列
 * 一起丢掉；它只记得已经排过，不再排，compose 的快照通知从此停摆，之后的用例都等不到空闲。开场先替它跑一次分派。
 * 主线程的 Choreographer 也一样会记着丢掉的那一帧（mFrameScheduled），新窗口的头一次布局等不来，起 Activity 就崩：也替它清掉。
 */
private fun resumeUiDispatcher() {
    // Reflection sets the private flag on the main-thread Choreographer instance. If the field is
    // not found, getDeclaredField throws, and every test that uses this rule fails at the start.
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(Choreographer.getInstance(), false)
    // The !! throws if AndroidUiDispatcher.Main has no ContinuationInterceptor element. The
    // private callback is then run directly on the calling thread.
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
}
