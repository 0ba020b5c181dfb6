/*
 * Opens the attention screen through a notification deep-link extra and checks its list, its
 * decisions, the voice loop and its teardown. staffd is stubbed, the microphone is fed by Mouth,
 * and speech is captured by ShadowTextToSpeech. setUp logs in, replaces the stub user's attention
 * items with three asks, grants recording permission, reports TTS as ready and launches the
 * activity. say waits until the recorder is recording and speech output is idle, sets the stub's
 * next transcript, then makes noise. The tests assert on visible text, on spoken text and on app
 * state flows.
 */
package com.veldetec.baton.ui.attention

import android.Manifest
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.veldetec.baton.MainActivity
import com.veldetec.baton.StudioApp
import com.veldetec.baton.TaskNotifyExtra
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.ChatRepository.ChatMsg
import com.veldetec.baton.data.ChatRepository.MonitorHit
import com.veldetec.baton.stubs.Accounts
import com.veldetec.baton.stubs.StaffdStub
import com.veldetec.baton.stubs.StaffdUser
import com.veldetec.baton.stubs.Stubs
import com.veldetec.baton.stubs.sobj
import com.veldetec.baton.ui.app.Shell
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** 需关注（I1–I5）：通知 deeplink 打开，替身 staffd；麦克风 = ShadowAudioRecord 喂测试造的声音，喇叭 = ShadowTextToSpeech。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class AttentionScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val c get() = StudioApp.container
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tts: ShadowTextToSpeech
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Creates the stub user on first access. The tests lock this object around every edit and read
     * of its attention items.
     */
    private val user get() = StaffdStub.users.computeIfAbsent(Accounts.USER_ID) { StaffdUser(it) }

    /** 麦克风：loud > 0 时给方波（说话），否则静音；每读一块停 20ms，像真麦克风。 */
    private object Mouth : ShadowAudioRecord.AudioRecordSource {
        @Volatile var loud = 0
        /**
         * loud counts the blocks of noise still to send, and each read uses one. The wave is a
         * square wave with a 16-sample period, 8 samples at 4000 and 8 at -4000.
         */
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            // loud is read once into on, so each block is all noise or all silence even if the
            // test changes loud during the read.
            val on = loud > 0
            if (on) loud--
            for (i in 0 until n) a[off + i] = if (!on) 0 else if (i % 16 < 8) 4000 else -4000
            return n
        }
    }

    @Before fun setUp() {
        Stubs.start()
        runBlocking { c.cloud.login(Accounts.EMAIL, Accounts.PASSWORD) }
        synchronized(user) {
            user.attention.clear()
            for ((id, title, opts) in listOf(Triple("a1", "周报要不要发给团队？", listOf("发", "先不发")),
                Triple("a2", "合同要不要续签？", listOf("续签", "不续")), Triple("a3", "团建定哪天？", listOf("周五", "周六"))))
                // Each item is an ask with an empty detail and two options. Items are keyed by id,
                // so a test can remove one.
                user.attention[id] = sobj("id" to id, "kind" to "ask", "title" to title, "detail" to "", "options" to opts)
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { Mouth }
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Fires the init callback with SUCCESS so the speaker counts as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // LINK set to ATTENTION opens the attention overlay directly, and the first title must
        // show within 30 s.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra(TaskNotifyExtra.LINK, TaskNotifyExtra.ATTENTION))
        waitText("周报要不要发给团队？", 30_000)
    }

    @After fun tearDown() {
        // Puts stepMs back to 80 after i3 slows it to 1500.
        scenario.close(); Shell.attentionOpen.value = false; Mouth.loud = 0; StaffdStub.stepMs = 80
    }

    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(ms: Long = 60_000, cond: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); cond() }
    private fun waitText(t: String, ms: Long = 60_000) = until(ms) { has(t) }
    private fun spoke(t: String) = tts.spokenTextList.any { t in it }
    private fun waitSpoke(t: String) = until(60_000) { spoke(t) }

    /** 说一句：等麦克风开着、喇叭闲着，喂 5 块（500ms）响声，转写就是 text。 */
    private fun say(text: String) {
        until { c.voice.phase.value == VoiceRecorder.Phase.Recording && c.voiceOut.idle.value }
        StaffdStub.nextTranscript = text
        // The transcript is set before the noise starts, so the stub turns this recording into
        // exactly this text.
        Mouth.loud = 5
    }

    @Test fun i1_deepLinkListsTheItemsAndReadsTheFirst() {
        assertTrue(Shell.attentionOpen.value)
        waitText("合同要不要续签？"); waitText("团建定哪天？")
        // The spoken opening gives the count of three items, then reads the first title.
        waitSpoke("3件等你拍板。周报要不要发给团队？")
    }

    @Test fun i2_decideByTapAndBySpokenOption() {
        rule.onNodeWithText("续签").performClick()
        waitText("已答 · 合同要不要续签？：续签")
        // Once an item is answered, its other option leaves the screen.
        assertFalse(has("不续"))
        // 别处已经答过：报错，重拉后这件消失
        synchronized(user) { user.attention.remove("a3") }
        rule.onNodeWithText("周六").performClick()
        waitText("小元那边出了错（404）")
        until { !has("团建定哪天？") }
        // 第二个 picks the second option of the only remaining item, which is 先不发.
        say("第二个")
        waitText("已答 · 周报要不要发给团队？：先不发")
        waitSpoke("好，都拍完了")
        // Every answer reached the stub.
        assertTrue(synchronized(user) { user.attention.isEmpty() })
    }

    @Test fun i3_handsFreeWakeWordFastReplyAndNudge() {
        waitSpoke("3件等你拍板")
        // The wake-word prefix is dropped. The rest goes out as a fast reply, which is echoed
        // aloud, on screen and in the chat.
        say("小元，明天降温吗")
        waitSpoke("收到：「明天降温吗」。")
        waitText("快答 · 明天降温吗")
        until { c.chat.msgs.value.any { it.text.startsWith("收到：「明天降温吗」") } }
        // 长回答：只念到截断处，再念整句提示
        val plain = StaffdStub.reply
        // The reply has forty sentences. Only the part before the cut is spoken, then TRUNC_NOTE,
        // so sentence 40 is never spoken.
        StaffdStub.reply = { (1..40).joinToString("") { "第${it}句到此为止。" } }
        // finally restores the reply even if the wait times out.
        try { say("小元，讲个长的"); waitSpoke(SentenceSpeaker.TRUNC_NOTE) } finally { StaffdStub.reply = plain }
        assertFalse(spoke("第40句"))
        // 正式交给小元办：忙满 5 分钟补一句「还在办」，办完念回答的开头
        StaffdStub.stepMs = 1500
        c.chat.send("写个长报告")
        until { c.chat.busy.value }
        // Eleven steps of 30 s advance the main clock 330 s, past the five-minute mark when the
        // nudge is due.
        repeat(11) { rule.mainClock.advanceTimeBy(30_000); rule.waitForIdle() }
        waitSpoke("还在办")
        until(60_000) { !c.chat.busy.value }
        waitSpoke("收到：「写个长报告」。")
    }

    @Test fun i4_keepsTheScreenOnAndTearsDownOnLeave() {
        // Some view in the window asks to keep the screen on while the attention screen is open.
        assertTrue(keptOn())
        until { c.voice.phase.value == VoiceRecorder.Phase.Recording }
        // STARTED takes the activity out of resumed. Recording must stop there and start again
        // once RESUMED.
        scenario.moveToState(Lifecycle.State.STARTED)
        until { c.voice.phase.value == VoiceRecorder.Phase.Idle }
        scenario.moveToState(Lifecycle.State.RESUMED)
        until { c.voice.phase.value == VoiceRecorder.Phase.Recording }
        rule.onNodeWithContentDescription("返回").performClick()
        until { !Shell.attentionOpen.value && !keptOn() && c.voice.phase.value == VoiceRecorder.Phase.Idle }
        // Leaving the screen clears the chat's speechHook and stops TTS.
        assertNull(c.chat.speechHook)
        assertTrue(tts.isStopped)
    }

    @Test fun i5_transcriptListsTheVoiceTurns() {
        waitText("和小元说过的话会记在这里")
        say("小元，今天几号")
        // The voice turn lands in the chat as the user's text without the wake word, followed by
        // the stub's reply.
        until { c.chat.msgs.value.map { it.text } == listOf("今天几号", "收到：「今天几号」。我是替身小元，这就照办。") }
        until { !has("和小元说过的话会记在这里") }
        // 监控命中可以追问，走快车道念回答
        c.chat.msgs.value += ChatMsg("assistant", "监控命中：茅台公告", 1L, hit = MonitorHit("fp", "t", "k", "", "茅台公告", "", "", "", ""))
        rule.onNodeWithText("问问这条命中").performClick()
        waitSpoke("收到：「这条监控命中情况怎么样：茅台公告」。")
    }

    private fun keptOn(): Boolean {
        // Walks the view tree depth-first and returns true if any view asks to keep the screen on.
        fun on(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { on(v.getChildAt(it)) })
        var r = false
        scenario.onActivity { r = on(it.window.decorView) }
        return r
    }
}
