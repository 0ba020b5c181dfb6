/*
 * Checks CloudClient's token handling against an in-process HTTP server. A 401 on an authorised
 * call triggers one refresh and one retry with the new token, and a rejected refresh clears the
 * session. The companion starts the server on a free port and sets baton.motuoUrl before any
 * instance builds its CloudClient. The handler records each request's method, path and
 * Authorization header in paths; tests filter this list and tearDown clears it. refreshStatus
 * switches the refresh endpoint between success and rejection.
 */
package com.veldetec.baton.core.cloud

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** motuo 401 → refresh → retry; a rejected refresh logs out. Local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudClientTest {
    companion object {
        /**
         * Port 0 lets the OS choose a free port. The server is shared by every test in the class.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        /**
         * Runs in the companion initialiser, so it precedes construction of cloud in every test
         * instance.
         */
        init { System.setProperty("baton.motuoUrl", "http://127.0.0.1:${server.address.port}") }
        /**
         * Volatile because server handler threads read it while the test thread writes it.
         */
        @Volatile var refreshStatus = 200
        val paths = mutableListOf<String>()
        /**
         * Token pair n: login answers with a1/r1, and a successful refresh answers with a2/r2.
         */
        private fun pair(n: Int) = """{"code":0,"message":"ok","data":{"access_token":"a$n","refresh_token":"r$n","user":{"id":"u1","email":"e@x"}}}"""

        init {
            server.createContext("/") { ex ->
                val auth = ex.requestHeaders.getFirst("Authorization")
                // Guarded by the list's monitor, because handler threads append while the test
                // thread reads or clears.
                synchronized(paths) { paths += "${ex.requestMethod} ${ex.requestURI.path} $auth" }
                val (status, body) = when (ex.requestURI.path) {
                    "/api/v1/auth/login" -> 200 to pair(1)
                    "/api/v1/auth/refresh" -> if (refreshStatus == 200) 200 to pair(2) else 401 to """{"code":401,"message":"expired"}"""
                    "/api/v1/digest/subscriptions" -> if (auth == "Bearer a2") 200 to """{"code":0,"data":{"subscriptions":[{"id":"s1","name":"n"}]}}"""
                        else 401 to """{"code":401,"message":"token expired"}"""
                    else -> 200 to """{"code":0,"data":{}}"""
                }
                val b = body.toByteArray()
                // The content length must be sent before the body is written. use closes the
                // stream, which completes the exchange.
                ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ctx = RuntimeEnvironment.getApplication()
    private val secure = SecureStore(ctx)
    private val cloud = CloudClient(secure, KvStore(ctx), scope)

    @After fun tearDown() { scope.cancel(); synchronized(paths) { paths.clear() } }

    @Test
    fun unauthorizedRefreshesAndRetries() = runBlocking {
        refreshStatus = 200
        cloud.login("e@x", "pw")
        // Trace: GET with a1 returns 401, refresh returns a2/r2, the GET is retried with a2, and
        // it returns one subscription, s1.
        assertEquals(listOf("s1"), cloud.listSubscriptions().map { it.id })
        assertEquals("a2", secure.get("access_token"))
        assertEquals("r2", secure.get("refresh_token"))
        val subs = synchronized(paths) { paths.filter { "subscriptions" in it } }
        // Exactly two subscription calls: one failed attempt and one retry, with no refresh before
        // the first attempt.
        assertEquals(listOf("GET /api/v1/digest/subscriptions Bearer a1", "GET /api/v1/digest/subscriptions Bearer a2"), subs)
    }

    @Test
    fun failedRefreshLogsOut() = runBlocking {
        refreshStatus = 401
        cloud.login("e@x", "pw")
        // With refresh answering 401, the original call fails; runCatching captures the error
        // instead of failing the test.
        val e = runCatching { cloud.listSubscriptions() }.exceptionOrNull()
        assertEquals("登录已过期，请重新登录", e?.message)
        // A rejected refresh must clear the logged-in flag, the user and both stored tokens.
        assertFalse(cloud.loggedIn.value)
        assertNull(cloud.user.value)
        assertNull(secure.get("access_token"))
        assertNull(secure.get("refresh_token"))
    }
}
