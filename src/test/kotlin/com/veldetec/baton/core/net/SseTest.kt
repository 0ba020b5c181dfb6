/*
 * Checks readSseStreamCancellable, in both its extension and plain-call forms. Data lines are
 * grouped into events, errors thrown by the callback reach the caller, and cancelling the
 * coroutine invokes the supplied cancel action. After cancellation the error surfaces as a
 * CancellationException rather than the reader's IOException.
 */
package com.veldetec.baton.core.net

import android.app.Application
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.io.StringReader
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric: coroutines' error paths probe android.os.Build, which must not load outside a sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SseTest {
    @Test
    fun dataLinesBecomeEventsAcrossFrames() = runBlocking {
        // Expected trace: the comment line and its blank line yield nothing, and event, id and
        // retry lines are dropped. The two data lines join with a newline, and "data:" without a
        // space gives the same text. [DONE] passes through as ordinary data, and the unterminated
        // tail is still delivered at end of input.
        val stream = ": ping\n\nevent: delta\nid: 7\nretry: 100\ndata: {\"a\":1}\n\n" +
            "data:line1\ndata: line2\n\ndata: [DONE]\n\ndata: tail"
        val got = mutableListOf<String>()
        BufferedReader(StringReader(stream)).readSseStreamCancellable({}) { got += it }
        assertEquals(listOf("{\"a\":1}", "line1\nline2", "[DONE]", "tail"), got)
    }

    @Test
    fun callbackErrorReachesCaller() = runBlocking {
        val e = runCatching {
            // error() throws IllegalStateException, and its message must reach the caller
            // unwrapped.
            readSseStreamCancellable(BufferedReader(StringReader("data: x\n\n")), {}) { error("bad frame $it") }
        }.exceptionOrNull()
        assertEquals("bad frame x", e?.message)
    }

    @Test
    fun cancellationCancelsTheCallAndStaysACancellation() = runBlocking {
        // A read that blocks until the call is cancelled, as OkHttp's does.
        val unblock = CountDownLatch(1)
        // Every read blocks on the latch and then throws IOException. Only the cancel action
        // counts the latch down.
        val blocking = object : Reader() {
            override fun read(buf: CharArray, off: Int, len: Int): Int { unblock.await(); throw IOException("Canceled") }
            override fun close() {}
        }
        var thrown: Throwable? = null
        val job = launch(Dispatchers.Default) {
            // The second argument is the cancel action; counting the latch down is how the test
            // observes that it ran.
            try { readSseStreamCancellable(BufferedReader(blocking), { unblock.countDown() }) {} }
            catch (e: Throwable) { thrown = e; throw e }
        }
        // Gives the reader time to block inside read before the job is cancelled.
        delay(200)
        job.cancelAndJoin()
        // A latch count of zero proves that the cancel action ran.
        assertEquals(0L, unblock.count)
        // Even though the read ended with an IOException, the job must see a
        // CancellationException.
        assertTrue(thrown is CancellationException)
    }
}
