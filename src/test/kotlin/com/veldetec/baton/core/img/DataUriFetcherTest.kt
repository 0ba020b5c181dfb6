/*
 * Checks that DataUriFetcher.Factory builds a fetcher for data URLs that returns the decoded bytes
 * with the declared MIME type, for both base64 and percent-encoded payloads. For any other scheme
 * it returns null, which leaves the URL to Coil's other fetchers.
 */
package com.veldetec.baton.core.img

import android.app.Application
import android.net.Uri
import android.util.Base64
import coil.ImageLoader
import coil.fetch.SourceResult
import coil.request.Options
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataUriFetcherTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val loader = ImageLoader(ctx)
    private val factory = DataUriFetcher.Factory()

    private fun fetch(url: String) = runBlocking {
        // The !! and the cast make a null factory result, or a fetch result that is not a source,
        // fail the test at once.
        factory.create(Uri.parse(url), Options(ctx), loader)!!.fetch() as SourceResult
    }

    @Test
    fun decodesBase64AndPlainDataUrls() {
        // Includes bytes that are not valid UTF-8, so the round trip fails if the payload is ever
        // passed through text decoding.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 1, 2, -1)
        // NO_WRAP keeps line breaks out of the encoded text inside the URL.
        val b64 = fetch("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        assertEquals("image/png", b64.mimeType)
        assertArrayEquals(png, b64.source.source().readByteArray())

        // Without ;base64 the payload is percent-decoded text; the escapes decode to <svg/>.
        val plain = fetch("data:image/svg+xml,%3Csvg%2F%3E")
        assertEquals("image/svg+xml", plain.mimeType)
        assertEquals("<svg/>", plain.source.source().readUtf8())
    }

    @Test
    fun leavesOtherSchemesToCoil() {
        assertNull(factory.create(Uri.parse("https://example.org/a.png"), Options(ctx), loader))
    }
}
