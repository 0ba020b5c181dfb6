package com.veldetec.baton.core.img

import android.net.Uri
import android.util.Base64
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okio.Buffer

/** Coil 取图：把 data:[mime][;base64],payload 解成字节交给解码器。 */
class DataUriFetcher(private val uri: Uri, private val options: Options) : Fetcher {
    override suspend fun fetch(): FetchResult {
        val s = uri.toString()
        val head = s.substringBefore(',')
        val payload = s.substringAfter(',')
        val bytes = if (head.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT)
            else Uri.decode(payload).toByteArray()
        val mime = head.removePrefix("data:").substringBefore(';').ifEmpty { null }
        return SourceResult(ImageSource(Buffer().write(bytes), options.context), mime, DataSource.MEMORY)
    }

    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? =
            if (data.scheme == "data") DataUriFetcher(data, options) else null
    }
}
