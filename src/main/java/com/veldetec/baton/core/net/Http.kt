package com.veldetec.baton.core.net

import java.io.BufferedReader
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** 异步执行（不占调用线程）；协程取消时取消请求。非 2xx 也照常返回，由调用方关闭。 */
suspend fun Call.executeSuspended(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response) { _ -> response.close() }
        }
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
    })
}

/**
 * 读 SSE 流直到 EOF：每个事件的 data: 行（多行以 \n 连接）交给 onData；event:/id:/retry:/注释行不用。
 * 阻塞读不理会协程取消，取消时调 cancel()（掐断请求）让读返回。onData 抛出的异常原样抛给调用方。
 */
suspend fun readSseStreamCancellable(reader: BufferedReader, cancel: () -> Unit, onData: (String) -> Unit) = coroutineScope {
    val reading = launch(Dispatchers.IO) {
        val data = StringBuilder()
        var has = false
        fun dispatch() {
            if (has) onData(data.toString())
            data.setLength(0); has = false
        }
        try {
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) dispatch()
                else if (line.startsWith("data:")) {
                    if (has) data.append('\n')
                    data.append(line.removePrefix("data:").removePrefix(" ")); has = true
                }
            }
            dispatch()
        } catch (e: IOException) {
            // 被 cancel() 掐断的读按取消处理
            ensureActive(); throw e
        }
    }
    try { reading.join() } catch (e: CancellationException) { cancel(); throw e }
}

@JvmName("readSseStreamCancellableExt")
suspend fun BufferedReader.readSseStreamCancellable(cancel: () -> Unit, onData: (String) -> Unit) =
    readSseStreamCancellable(this, cancel, onData)
