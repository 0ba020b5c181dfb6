/*
 * Drives AppUpdater against a per-test HttpServer that serves the APK bytes and a manifest giving
 * the APK's URL and md5. Building the updater starts its check in the scope it is given.
 * runUpdater waits for that scope's child jobs, then reads the next activity Robolectric recorded
 * as started. A mismatched md5 must leave no started activity, and the true digest must produce an
 * ACTION_VIEW intent with the package-archive type.
 */
package com.veldetec.baton.native_

import android.app.Application
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.lifecycle.ResumeHub
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update manifest from the backend, the APK download, and the md5 gate before the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterTest {
    private val apk = "not really an apk".toByteArray()
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it to
     * build the manifest.
     */
    @Volatile private var md5 = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val base = "http://127.0.0.1:${address.port}"
            val out = when (ex.requestURI.path) {
                "/api/v1/app/manifest" -> ("""{"code":0,"message":"ok","data":{"version":"9.0.0",""" +
                    """"platforms":{"android":{"url":"$base/baton.apk","md5":"$md5","version":"9.0.0"}}}}""").toByteArray()
                "/baton.apk" -> apk
                else -> ByteArray(0)
            }
            ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private var prevUrl: String? = null

    /**
     * Saves the previous motuo URL so tearDown can restore it, or clear it if there was none. This
     * keeps other test classes in the same JVM pointed at their own servers.
     */
    @Before fun setUp() { prevUrl = System.getProperty("baton.motuoUrl"); System.setProperty("baton.motuoUrl", "http://127.0.0.1:${server.address.port}") }

    @After fun tearDown() {
        server.stop(0)
        prevUrl?.let { System.setProperty("baton.motuoUrl", it) } ?: System.clearProperty("baton.motuoUrl")
    }

    /** Builds an updater (it checks at once) and returns what it handed to the installer, if anything. */
    private fun runUpdater(): Intent? {
        val ctx = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val kv = KvStore(ctx)
        // CloudClient gets its own separate scope, so joining the children of scope waits only for
        // the work launched through the updater's scope.
        AppUpdater(ctx, kv, CloudClient(SecureStore(ctx), kv, CoroutineScope(Dispatchers.IO)), ResumeHub(scope), scope)
        // join on a job also waits for that job's own children, so nested work in the check is
        // covered too.
        runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
        return shadowOf(ctx).nextStartedActivity
    }

    @Test
    fun wrongMd5IsRefusedAndTheRightOneGoesToTheInstaller() {
        // A well-formed hex md5 that does not match the APK bytes.
        md5 = "0".repeat(32)
        assertNull(runUpdater())

        // Two lowercase hex digits per byte, giving the 32-character form that the manifest
        // carries.
        md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        // Each runUpdater call builds a fresh updater, so this second check fetches the manifest
        // again with the correct md5.
        val install = runUpdater()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
