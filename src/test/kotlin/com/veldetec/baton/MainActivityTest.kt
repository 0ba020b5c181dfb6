/*
 * Drives MainActivity through Robolectric to check two behaviours: notification extras on the
 * launch intent or a new intent set the global Shell state, and FLAG_SECURE follows pause and
 * resume. Shell's state outlives a single test, so the deep-link test clears it before and after
 * it runs.
 */
package com.veldetec.baton

import android.content.Intent
import android.view.WindowManager
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.ui.app.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 通知 deeplink 打开二级栈；防截屏随 pause/resume 开关。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Runs once per class, before any test builds the activity.
         */
        @JvmStatic @BeforeClass fun stubs() { Stubs.start() }
    }

    /**
     * Each pair becomes one string extra on an explicit MainActivity intent. A repeated key keeps
     * its last value.
     */
    private fun link(vararg extras: Pair<String, String>) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test fun deepLinkOpensAttentionOrAgentSession() {
        Shell.attentionOpen.value = false
        Shell.agentSession.value = null
        // setup() takes the activity through create, start and resume, so the ATTENTION link has
        // already been handled when Shell.attentionOpen is read.
        val ctl = Robolectric.buildActivity(MainActivity::class.java, link(TaskNotifyExtra.LINK to TaskNotifyExtra.ATTENTION)).setup()
        assertTrue(Shell.attentionOpen.value)
        // newIntent delivers to the running activity, so the AGENT link is tested through the
        // new-intent route. All four extras must end up in the AgentSessionRef.
        ctl.newIntent(link(TaskNotifyExtra.LINK to TaskNotifyExtra.AGENT, TaskNotifyExtra.SID to "s1",
            TaskNotifyExtra.PID to "p1", TaskNotifyExtra.PN to "Demo", TaskNotifyExtra.PATH to "/w"))
        assertEquals(com.veldetec.baton.ui.app.AgentSessionRef("s1", "p1", "Demo", "/w"), Shell.agentSession.value)
        // This reset does not run if an assertion above fails.
        Shell.attentionOpen.value = false
        Shell.agentSession.value = null
    }

    @Test fun screenshotsBlockedWhilePaused() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Masks out every flag except FLAG_SECURE, so the lambda yields either 0 or FLAG_SECURE
        // itself.
        val flags = { ctl.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertEquals(0, flags())
        ctl.pause()
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
        ctl.resume()
        assertEquals(0, flags())
    }
}
