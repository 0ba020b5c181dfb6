/*
 * Exercises background work against the stub backends: an update download on resume, the watch
 * service's notifications, speech and backoff, the periodic WorkManager scan, attention
 * notifications, user-state sync, shell startup effects and the flush of queued messages. setUp
 * starts the stubs, installs a test WorkManager with a synchronous executor, logs in, completes
 * TextToSpeech init, slows stub tasks, and drops the stub user's sessions. Tests create sessions
 * on the stub user, drive scans, services or workers, and then assert on posted notifications,
 * spoken text and stub state. tearDown restores the shared stub settings and the Shell flag.
 */
package com.veldetec.baton.core.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import com.veldetec.baton.AppContainer
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.TaskNotifyExtra
import com.veldetec.baton.core.tasks.QueueFlusher
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.native_.AppUpdater
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.MotuoStub
import com.veldetec.baton.stubs.Sess
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.StaffdUser
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.stubs.obj
import com.veldetec.baton.stubs.sobj
import com.veldetec.baton.ui.app.Shell
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

/** 无界面的后台活（A13–A16、A18、A20、C3 的冲刷），对着两个替身后端跑。 */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * These are getters, so every access reads the current container and application again.
     */
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * computeIfAbsent creates the stub user on first use. Every access in this class that changes
     * or reads its data synchronizes on it.
     */
    private val user get() = StaffdStub.users.computeIfAbsent(Accounts.USER_ID) { StaffdUser(it) }
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun setUp() {
        Stubs.start()
        // With SynchronousExecutor, released work runs on the thread that releases it rather than
        // on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }
        // Reports successful init to the most recent TextToSpeech instance, so speech output can
        // proceed in these tests.
        Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        StaffdStub.stepMs = 60_000   // 替身任务停在 queued，由测试来结束
        // toList takes a snapshot of the sessions before any of them is dropped.
        synchronized(user) { user.sessions.values.toList().forEach { user.drop(it) } }
    }

    /**
     * Puts shared static stub settings back for the next test.
     */
    @After fun tearDown() { StaffdStub.stepMs = 80; MotuoStub.update = null; Shell.attentionOpen.value = false }

    /**
     * Polls every 50 ms and throws IllegalStateException("timed out") after ms milliseconds, which
     * default to 60 s.
     */
    private fun until(ms: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }
    /**
     * Creates a session of the given kind and posts the goal as its first message, all under the
     * user's lock.
     */
    private fun task(goal: String, kind: String = "agent"): Sess = synchronized(user) { user.newSession(kind, goal, "", "").also { user.say(it, goal, emptyList()) } }
    private fun stop(s: Sess) = synchronized(user) { s.gen++; s.setState("stopped") }
    private fun scan() = runBlocking { TaskWatch.scanOnce(c) }
    /**
     * Matches notifications by their body text.
     */
    private fun posted(text: String) = nm.allNotifications.filter { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }
    /**
     * Recovers the Intent inside the notification's PendingIntent from Robolectric's shadow.
     */
    private fun link(n: Notification) = shadowOf(n.contentIntent).savedIntent

    /** 测试用时钟：记下每次 delay 的时长并立即放行；第一次要等 [first]。 */
    @OptIn(InternalCoroutinesApi::class)
    private class Clock(val first: CountDownLatch) : CoroutineDispatcher(), Delay {
        /**
         * Delay durations in call order. A copy-on-write list, because resume threads append while
         * the test thread reads.
         */
        val waits = CopyOnWriteArrayList<Long>()
        /**
         * Real work runs on Dispatchers.IO; only delays are intercepted.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.IO.dispatch(context, block)
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            waits += timeMillis
            // Each delay resumes on a new thread, and only the first one waits on the latch. The
            // test can therefore inspect state while the service is parked in its first delay.
            thread { if (waits.size == 1) first.await(); continuation.resume(Unit) }
        }
    }

    @Test fun a13UpdateOnResumeDownloadsWithProgressAndGoesToTheInstaller() {
        // 2 shl 20 is 2,097,152 bytes. The test expects at least one progress value strictly
        // between 0 and 100 percent while it downloads.
        val apk = ByteArray(2 shl 20) { it.toByte() }
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/baton.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        // The lowercase hex MD5 of the payload is given to the stub as the checksum for the
        // update.
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        MotuoStub.update = mapOf("version" to "9.1", "platforms" to mapOf("android" to
            mapOf("url" to "http://127.0.0.1:${srv.address.port}/baton.apk", "md5" to md5, "version" to "9.1")))
        val seen = CopyOnWriteArrayList<AppUpdater.Progress?>()
        // The Unconfined collector records every emitted progress value, including nulls.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { c.updater.progress.collect { seen += it } } }
        try {
            // 回前台才查到新版（启动那一轮若还没完，这一轮让过，下一轮再来）
            until(60_000) {
                c.resume.onForegroundChanged(false); c.resume.onForegroundChanged(true); Thread.sleep(300)
                // generateSequence drains every pending started activity and looks for one
                // carrying the APK MIME type.
                generateSequence { shadowOf(app).nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" }
            }
            // Requires a partial percent for 9.1, and 456 requires the final 100.
            assertTrue(seen.any { it != null && it.version == "9.1" && it.percent in 1..99 })
            assertTrue(AppUpdater.Progress("9.1", 100) in seen)
            // Progress returns to null after the installer has been started.
            until { c.updater.progress.value == null }
        } finally { watch.cancel(); srv.stop(0) }
    }

    @Test fun a14WatchServiceFollowsTaskNotifiesSpeaksAndBacksOff() {
        val s = task("整理上周的发票")
        val gate = CountDownLatch(1)
        val clock = Clock(gate)
        val ctl = Robolectric.buildService(TaskWatchService::class.java).create()
        // Replaces the service's private scope before startCommand, so its loop delays go through
        // the Clock.
        TaskWatchService::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(ctl.get(), CoroutineScope(SupervisorJob() + clock))
        ctl.startCommand(0, 1)
        // The service is now parked in its first delay, and notification 1001 reports one running
        // task.
        until { clock.waits.size == 1 }
        assertEquals("1 个任务在跑", nm.getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE))
        // The task is stopped before the gate opens, so the scan after the first delay sees it
        // stopped.
        stop(s); gate.countDown()
        until { shadowOf(ctl.get()).isStoppedBySelf }
        // 在跑时 15 s 一轮；之后连续 0 个在跑：30 s → 60 s → 120 s，第四次空扫收工
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 120_000L), clock.waits)
        // single() requires exactly one stop notification for this task.
        val n = posted("任务停了").single()
        assertEquals("整理上周的发票", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        // The notification links to the agent session of the stopped task.
        assertEquals(TaskNotifyExtra.AGENT, link(n).getStringExtra(TaskNotifyExtra.LINK))
        assertEquals(s.id, link(n).getStringExtra(TaskNotifyExtra.SID))
        assertEquals(listOf("任务停了，《整理上周的发票》"), c.voiceOut.recentSays().map { it.first })
    }

    @Test fun a15PollingJobEvery15MinutesScansTasks() {
        val s = task("对一下账")
        // The first scan records the task as running, so the worker's later scan can report the
        // stop.
        scan()
        stop(s)
        // Called twice on purpose: single() below fails if the unique work was enqueued twice.
        TaskWatch.ensurePolling(app); TaskWatch.ensurePolling(app)
        val job = WorkManager.getInstance(app).getWorkInfosForUniqueWork("task-poll").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.periodicityInfo!!.repeatIntervalMillis)
        // Marks the period as elapsed, which releases the worker on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(job.id)
        until { posted("任务停了").isNotEmpty() }
    }

    @Test fun a16NewAttentionNotifiesAndSpeaksButNotWhileThePageIsOpen() {
        fun ask(id: String, title: String) = synchronized(user) { user.attention[id] = sobj("id" to id, "kind" to "ask", "title" to title, "detail" to "", "options" to listOf("好", "不")) }
        scan()   // 首轮只记基线
        // An item that arrives while the attention page is open must produce neither a
        // notification nor speech.
        Shell.attentionOpen.value = true
        ask("a-open", "报销要不要批？")
        scan()
        Shell.attentionOpen.value = false
        ask("a-new", "合同要不要续签？")
        scan()
        // single(): the baseline item and the item seen while the page was open produce nothing,
        // so only a-new notifies.
        val n = nm.allNotifications.single()
        assertEquals("合同要不要续签？", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(TaskNotifyExtra.ATTENTION, link(n).getStringExtra(TaskNotifyExtra.LINK))
        assertEquals(listOf("合同要不要续签？，等你拍板"), c.voiceOut.recentSays().map { it.first })
    }

    @Test fun a18UserStateSyncedAfterStartAndOnResume() {
        // The stub's state map is keyed by the kind, a NUL character, then the key.
        fun remote(key: String, value: String, at: Long) = synchronized(user) { user.state["task.clear\u0000$key"] = obj("kind" to "task.clear", "key" to key, "value" to value, "updated_at" to at) }
        remote("s-r", "111", 111)
        // 带着存下的登录重开一次：恢复登录后，启动 1.5 s 的那一轮把后端的行拉下来
        val c2 = AppContainer(app, CoroutineScope(SupervisorJob() + Dispatchers.IO)).apply { runBlocking { cloud.initCloudAuth() } }
        until { c2.userState.raw("task.clear", "s-r") == "111" }
        // A local row with timestamp 222, which the resume sync must push to the stub.
        c2.userState.put("task.clear", "s-l", "222", 222)
        // The remote row moves to the newer timestamp 333, which the resume sync must pull.
        remote("s-r", "333", 333)
        c2.resume.onForegroundChanged(false); c2.resume.onForegroundChanged(true)
        // Waits for both directions: the remote 333 arrives locally, and the local s-l row appears
        // on the stub.
        until { c2.userState.raw("task.clear", "s-r") == "333" && synchronized(user) { user.state["task.clear\u0000s-l"] } != null }
    }

    @Test fun a20ShellStartsWatchPollingAndSearchIndex() {
        // A chat session gives the search index a message and a goal to find.
        task("查一下明天杭州的天气", kind = "chat")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitUntil(60_000) { c.searchBoost.searchMsgs("杭州").isNotEmpty() }
            assertEquals("查一下明天杭州的天气", c.searchBoost.searchSessions("杭州").single().goal)
            // Drains the started services and looks for TaskWatchService.
            assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == TaskWatchService::class.java.name })
            // Exactly one unique polling work entry, even though the shell has started it.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("task-poll").get().size)
            sc.onActivity { assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        }
    }

    @Test fun c3QueuedMessageSentAfterTheRunAndPutBackWhenSendingFails() {
        val s = task("写周报")
        // The first scan sees the task running, so nothing is flushed yet.
        scan()
        c.taskQueue.save(s.id, listOf("顺便发给老板", "再抄送财务", "最后归档").map { QueuedMsg(it) })
        stop(s)
        scan()   // 结束了：冲刷队头
        // toString() of the stored value keeps surrounding quotes, which trim removes.
        assertEquals("顺便发给老板", synchronized(user) { s.messages.last()["text"].toString().trim('"') })
        assertEquals(listOf("再抄送财务", "最后归档"), c.taskQueue.load(s.id).map { it.text })
        assertTrue(runBlocking { runCatching { QueueFlusher.flushIfNeeded(s.id) } }.isFailure)   // 还在忙：替身回 409，错报给调用方
        // After the failed flush the queue is unchanged, so the head was put back.
        assertEquals(listOf("再抄送财务", "最后归档"), c.taskQueue.load(s.id).map { it.text })
        // Two messages: the goal, and the first queued message.
        assertEquals(2, synchronized(user) { s.messages.size })
    }
}
