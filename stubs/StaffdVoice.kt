// staffd 替身（测试与本地运行用，不是真服务）的替身能力：语音转写、语音快车道、公众号/抖音解析、
// 抖音扫码登录、截图识别账号，以及生成小 PNG。
package com.veldetec.baton.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.URI
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO

/** 生成一张小 PNG（按 seed 上色的棋盘格），给出 data: URL。 */
internal fun pngDataUrl(seed: String): String {
    val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    val c = seed.hashCode() and 0xFFFFFF or 0x404040
    for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) c else 0xFFFFFF)
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
}

private fun ByteArray.indexOf(p: ByteArray, from: Int): Int {
    for (i in from..size - p.size) if ((p.indices).all { this[i + it] == p[it] }) return i
    return -1
}

private fun ByteArray.ascii(at: Int, n: Int) = if (at + n <= size) String(this, at, n, Charsets.ISO_8859_1) else ""

/** 上传里的 WAV：multipart 取 file 段，否则整个 body。 */
private fun uploadOf(r: Req): ByteArray {
    val b = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
    if (b.isEmpty()) return r.bytes
    val body = r.bytes
    var i = body.indexOf("--$b".toByteArray(), 0)
    while (i >= 0) {
        val head = body.indexOf("\r\n\r\n".toByteArray(), i).takeIf { it >= 0 } ?: break
        val next = body.indexOf("\r\n--$b".toByteArray(), head + 4).takeIf { it >= 0 } ?: break
        if ("name=\"file\"" in body.ascii(i, head - i)) return body.copyOfRange(head + 4, next)
        i = next + 2
    }
    return ByteArray(0)
}

/** WAV 里有声音样本时给出秒数，否则 null。 */
private fun wavSeconds(w: ByteArray): Double? {
    fun le(at: Int) = (0 until 4).fold(0L) { acc, k -> acc or ((w[at + k].toLong() and 0xff) shl (8 * k)) }
    if (w.ascii(0, 4) != "RIFF" || w.ascii(8, 4) != "WAVE") return null
    var p = 12
    var byteRate = 0L
    while (p + 8 <= w.size) {
        val size = le(p + 4)
        when (w.ascii(p, 4)) {
            "fmt " -> if (p + 20 <= w.size) byteRate = le(p + 16)
            "data" -> return minOf(size, (w.size - p - 8).toLong()).takeIf { it > 0 && byteRate > 0 }?.let { it.toDouble() / byteRate }
        }
        p += 8 + size.toInt() + (size.toInt() and 1)
    }
    return null
}

/** 这段录音的转写：测试预先设的话（用过即清），否则按录音长度说一句；不是带样本的 WAV 得 null。 */
private fun transcriptOf(r: Req): String? {
    val secs = wavSeconds(uploadOf(r)) ?: return null
    return StaffdStub.nextTranscript?.also { StaffdStub.nextTranscript = null } ?: String.format(Locale.ROOT, "一段 %.1f 秒的录音", secs)
}

private fun sse(frames: (send: (String) -> Unit) -> Unit) = Res(200, contentType = "text/event-stream; charset=utf-8",
    headers = mapOf("Cache-Control" to "no-cache"), stream = { out: OutputStream ->
        frames { out.write("data: $it\n\n".toByteArray()); out.flush(); Thread.sleep(StaffdStub.stepMs / 4) }
        out.write("data: [DONE]\n\n".toByteArray())
    })

private fun pieces(s: String) = s.chunked((s.length + 2) / 3 + 1)

internal fun voiceRoutes(h: StubHttp) {
    val notWav = err(400, "上传的不是带声音的 WAV")
    h.on("POST", "asr/stream") { r ->
        val text = transcriptOf(r) ?: return@on notWav
        sse { send ->
            pieces(text).forEach { send(obj("text" to it).toString()) }
            send(obj("ok" to true, "text" to text).toString())
        }
    }
    h.on("POST", "asr") { r -> transcriptOf(r)?.let { json(obj("text" to it)) } ?: notWav }

    // 快车道：记进一场 chat 会话（没给 sid 就新开），回答以 sid / delta / done 帧流出。
    h.on("POST", "voice/chat") { r ->
        val text = r.str("text").orEmpty()
        if (text.isBlank()) return@on err(400, "text 不能为空")
        val sid = r.str("sid").orEmpty()
        val s = if (sid.isEmpty()) newSession("chat", text, "", "") else sessions[sid] ?: return@on err(404, "session not found")
        if (s.busy) return@on err(409, "小元还在回上一条")
        val answer = StaffdStub.reply(text)
        s.messages += sobj("role" to "user", "text" to text, "ts" to secs())
        s.emit("chat_user", text)
        s.emit("task_message", answer)
        s.messages += sobj("role" to "assistant", "text" to answer, "ts" to secs())
        s.tokens += (text.length + answer.length) * 2L + 200
        s.turns++
        spent[s.id] = s
        s.state = "done"
        sse { send ->
            send(obj("t" to "sid", "sid" to s.id).toString())
            pieces(answer).forEach { send(obj("t" to "delta", "text" to it).toString()) }
            send(obj("t" to "done").toString())
        }
    }

    fun resolve(r: Req, label: String, scheme: String): Res {
        val u = runCatching { URI(r.str("url").orEmpty().trim()) }.getOrNull()
        if (u?.host == null || u.scheme !in setOf("http", "https")) return err(400, "链接不认识，换一个试试")
        val tail = u.path.trim('/').substringAfterLast('/').ifEmpty { u.host }
        return json(obj("name" to "$label·$tail", "feed_url" to "$scheme:$tail", "note" to "替身按链接取的名字"))
    }
    h.on("POST", "digest/wechat_mp/resolve") { r -> resolve(r, "公众号", "wechat_mp") }
    h.on("POST", "digest/douyin_watch/resolve") { r -> resolve(r, "抖音", "douyin") }

    // 抖音扫码登录：start 给二维码（waiting），之后每 poll 一次往前一步：scanned → ok。
    h.on("GET", "digest/douyin_watch/login/status") { json(sobj("ok" to true, "configured" to (douyinAt != null), "at" to douyinAt)) }
    h.on("POST", "digest/douyin_watch/login/start") {
        douyinStep = 0
        json(obj("ok" to true, "phase" to "waiting", "text" to "用抖音扫这个码", "qr_data_url" to pngDataUrl("douyin-qr")))
    }
    h.on("POST", "digest/douyin_watch/login/poll") {
        if (douyinStep < 0) return@on json(obj("ok" to false, "phase" to "error", "error" to "先点开始"))
        douyinStep++
        if (douyinStep == 1) return@on json(obj("ok" to true, "phase" to "scanned", "text" to "已扫码，在手机上确认"))
        douyinAt = douyinAt ?: OffsetDateTime.now().withNano(0).toString()
        json(obj("ok" to true, "phase" to "ok", "text" to "登录好了", "applied_at" to douyinAt))
    }

    // 截图识别账号：图要是能解开的 data: URL；名单固定（股票给两个真名，好让 motuo 的股票搜索对上）。
    h.on("POST", "digest/accounts/scan") { r ->
        val img = r.str("image").orEmpty()
        val bytes = runCatching { Base64.getDecoder().decode(img.substringAfter("base64,", "")) }.getOrNull()
        if (!img.startsWith("data:image/") || bytes == null || bytes.isEmpty()) return@on err(400, "截图读不出来")
        val names = if (r.str("kind") == "stock") listOf("贵州茅台" to null, "宁德时代" to null)
        else listOf("替身账号甲" to "https://example.com/a", "替身账号乙" to null)
        json(obj("accounts" to names.map { sobj("name" to it.first, "feed_url" to it.second) }, "truncated" to false, "note" to "替身给的固定名单"))
    }
}
