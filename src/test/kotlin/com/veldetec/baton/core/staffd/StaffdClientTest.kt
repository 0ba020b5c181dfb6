/*
 * Checks StaffdClient against a local HttpServer that answers both the motuo login and refresh
 * routes and the staffd routes, so a single CloudClient session covers both backends. Every
 * request is logged into seen as "method path auth body". Each test logs in first, which yields
 * token a1, then calls the staffd client and checks both the parsed result and that log. The
 * recurring route accepts only a2, the token the refresh route hands out, so the retry test sees
 * exactly one 401 and then a success.
 */
package com.veldetec.baton.core.staffd

import com.sun.net.httpserver.HttpServer
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** staffd: a bodiless POST reaches the server; a 401 refreshes the token and retries once. One local server for motuo and staffd. */
@RunWith(RobolectricTestRunner::class)
class StaffdClientTest {
    companion object {
        /**
         * Port 0 lets the OS pick a free port. The server lives in the companion, so it starts
         * once per class and serves every test.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        init {
            val base = "http://127.0.0.1:${server.address.port}"
            // Both properties are set in the companion init, before any CloudClient is built, so
            // both base URLs point at this server.
            System.setProperty("baton.motuoUrl", base); System.setProperty("baton.staffdUrl", base)
        }
        val seen = mutableListOf<String>()
        /**
         * Builds token pair n: login answers with pair(1), giving a1/r1, and refresh answers with
         * pair(2), giving a2/r2.
         */
        private fun pair(n: Int) = """{"code":0,"message":"ok","data":{"access_token":"a$n","refresh_token":"r$n","user":{"id":"u1","email":"e@x"}}}"""

        init {
            server.createContext("/") { ex ->
                val auth = ex.requestHeaders.getFirst("Authorization")
                val body = ex.requestBody.readBytes().decodeToString()
                // The handler runs on the server's threads, so the log is guarded by its own lock,
                // and the tests take that lock to read it.
                synchronized(seen) { seen += "${ex.requestMethod} ${ex.requestURI.path} $auth $body" }
                val (status, out) = when (ex.requestURI.path) {
                    "/api/v1/auth/login" -> 200 to pair(1)
                    "/api/v1/auth/refresh" -> 200 to pair(2)
                    "/exec/email/e1/confirm" -> 200 to """{"ok":true,"note":"sent"}"""
                    "/recurring" -> if (auth == "Bearer a2") 200 to """{"ok":true,"tasks":[{"id":"t1"}]}""" else 401 to """{"error":"expired"}"""
                    else -> 404 to "{}"
                }
                val b = out.toByteArray()
                ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ctx = RuntimeEnvironment.getApplication()
    private val cloud = CloudClient(SecureStore(ctx), KvStore(ctx), scope)
    private val staffd = StaffdClient(cloud)

    @After fun tearDown() { scope.cancel(); synchronized(seen) { seen.clear() } }

    @Test
    fun bodilessPostReachesServer() = runBlocking {
        cloud.login("e@x", "pw")
        val r = staffd.confirmExec("e1")
        assertTrue(r.ok)
        assertEquals("sent", r.note)
        // A POST with no body still arrives with the body "{}" and the login token a1.
        assertTrue(synchronized(seen) { "POST /exec/email/e1/confirm Bearer a1 {}" in seen })
    }

    @Test
    fun unauthorizedRefreshesAndRetriesOnce() = runBlocking {
        cloud.login("e@x", "pw")
        assertEquals(listOf("t1"), staffd.listRecurring().getOrThrow().map { it["id"]?.jsonPrimitive?.content })
        val calls = synchronized(seen) { seen.filter { it.startsWith("GET /recurring") }.map { it.trim() } }
        // trim drops the trailing space that the empty GET body leaves. There are exactly two
        // calls: a1 is answered with 401, the refresh gives a2, the retry succeeds, and no third
        // attempt follows.
        assertEquals(listOf("GET /recurring Bearer a1", "GET /recurring Bearer a2"), calls)
    }
}
