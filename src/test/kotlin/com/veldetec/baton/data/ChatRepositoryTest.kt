/*
 * Exercises ChatRepository against a local server that serves login, a stored session s1, its
 * event stream and a monitor confirm route, and logs each request as "method path". The stream
 * test loads a history marked with seq 1 and 2, then receives a replay of seq 1, 2 and 3, and
 * expects only seq 3 to add a message. The monitor test seeds a pending card, confirms it against
 * a route that always answers 409, and expects the card to turn active and a chat turn to follow.
 * Both tests log in first so their requests carry a token.
 */
package com.veldetec.baton.data

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Chat: the session stream skips events already seen by seq; a 409 on monitor confirm counts as done. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatRepositoryTest {
    companion object {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        init {
            val base = "http://127.0.0.1:${server.address.port}"
            System.setProperty("baton.motuoUrl", base); System.setProperty("baton.staffdUrl", base)
        }
        val seen = mutableListOf<String>()
        /**
         * Builds one server-sent event frame: a data line holding seq, kind task_message and text,
         * ended by a blank line. For example, ev(3, "b") gives seq 3 with the text "b".
         */
        private fun ev(seq: Int, text: String) = "data: {\"seq\":$seq,\"kind\":\"task_message\",\"text\":\"$text\"}\n\n"

        init {
            server.createContext("/") { ex ->
                synchronized(seen) { seen += "${ex.requestMethod} ${ex.requestURI.path}" }
                val (status, out) = when (ex.requestURI.path) {
                    "/api/v1/auth/login" -> 200 to """{"code":0,"data":{"access_token":"a1","refresh_token":"r1","user":{"id":"u1","email":"e@x"}}}"""
                    // history up to seq 2; the stream replays from the start
                    "/sessions/s1" -> 200 to """{"chat":{"messages":[{"role":"user","text":"hi","ts":1},{"role":"assistant","text":"a","ts":2}]},"events":[{"seq":1},{"seq":2}]}"""
                    "/sessions/s1/events" -> 200 to ev(1, "a") + ev(2, "a") + ev(3, "b")
                    "/monitors/m1/confirm" -> 409 to """{"error":"already confirmed"}"""
                    else -> 404 to "{}"
                }
                val b = out.toByteArray()
                ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ctx = RuntimeEnvironment.getApplication()
    private val kv = KvStore(ctx)
    private val cloud = CloudClient(SecureStore(ctx), kv, scope)
    private val staffd = StaffdClient(cloud)
    /**
     * All collaborators share one scope and one KvStore; cancelling the scope in tearDown stops
     * whatever the repository launched in it.
     */
    private val chat = ChatRepository(cloud, staffd, kv, SearchBoost(ctx, cloud, staffd, scope), scope)

    @After fun tearDown() { scope.cancel(); synchronized(seen) { seen.clear() } }

    @Test
    fun streamSkipsEventsAlreadySeen() = runBlocking {
        cloud.login("e@x", "pw")
        chat.switchSession("s1")
        // Waits until seq 3's text is the last message. The timeout makes a stalled stream fail
        // the test instead of hanging it.
        withTimeout(10_000) { chat.msgs.first { it.lastOrNull()?.text == "b" } }
        // There are exactly three messages: "hi" and "a" from the history, then "b". The replayed
        // seq 1 and 2 add nothing.
        assertEquals(listOf("hi", "a", "b"), chat.msgs.value.map { it.text })
    }

    @Test
    fun conflictOnMonitorConfirmCountsAsDone() = runBlocking {
        cloud.login("e@x", "pw")
        // Writing msgs directly seeds a card as if it had come from the server, without any
        // request.
        chat.msgs.value = listOf(ChatRepository.ChatMsg("assistant", "card", 1,
            monitor = ChatRepository.MonitorCard("m1", "n", status = "pending_confirm")))
        chat.confirmMonitor("m1")
        // card turns active, then the confirmation goes out as a chat turn
        val after = withTimeout(10_000) { chat.msgs.first { it.size > 1 } }
        assertEquals("active", after[0].monitor?.status)
        // The follow-up turn's text is a fixed marker followed by the monitor id.
        assertEquals("__monitor_confirmed__:m1", after[1].text)
        assertTrue(synchronized(seen) { "POST /monitors/m1/confirm" in seen })
    }
}
