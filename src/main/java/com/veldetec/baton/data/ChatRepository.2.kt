package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.store.KvStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatRepository(
    private val cloud: CloudClient,
    private val kv: KvStore,
    private val scope: CoroutineScope,
    private val hasStaffd: Boolean
) {
    private val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
    private val pjson = Json { ignoreUnknownKeys = true }
    var sid: String = ""

    // 流的单调序号：随会话持久化，换会话归零
    private var lastSeq = 0L
    private var streamJob: Job? = null
    // 流会话世代号：每次 openStream +1，交给流协程判断自己是否已被新流取代
    private var streamGen = 0

    // ===== 上下文 =====
    // 看报视角（订阅源 + 追踪事件 + 简报导读）。后台预取 + TTL 缓存防卡顿。
    private val ctxCache = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    private var ctxCacheAt = 0L
    private var ctxCacheJob: Job? = null
    private val CTX_TTL = 5 * 60 * 1000L

    // 从存储恢复会话与消息；读到会话则接回流
    fun restore() {
        try {
            val string = kv.getString(storeKey())
            if (string == null) {
                sid = ""
                lastSeq = 0L
                msgs.value = emptyList()
                return
            }
            val snap = pjson.decodeFromString(PersistSnap.serializer(), string)
            sid = snap.sid
            lastSeq = snap.lastSeq
            msgs.value = snap.msgs.map {
                ChatMsg(it.role, it.text, it.ts, it.bad, it.image, it.exec, habit = it.habit, pending = it.pending)
            }
        } catch (e: Exception) {
            sid = ""
            msgs.value = emptyList()
        }
        // The stream is reconnected only when a session was actually restored.
        if (sid.isNotEmpty() && hasStaffd) openStream()
    }

    // 后台预取上下文（不阻塞）
    fun prewarmContext() {
        if (ctxCache.value != null && System.currentTimeMillis() - ctxCacheAt < CTX_TTL) return
        buildContext { } // 结果落 ctxCache
    }

    // 取上下文：有缓存即时用；无则现拼，但最多等 4s。超时用空。
    suspend fun contextNow(): String {
        prewarmContext()
        val r = kotlinx.coroutines.withTimeoutOrNull(4000) {
            // This waits until some build writes a non-null value. A failed build resets the cache
            // to null, so the wait then runs the full 4s and falls back to "".
            ctxCache.first { it != null }
        }
        return r ?: ""
    }

    // 最近 n 轮有效对话（仅 user/assistant、非失败、非空白），每条截 300 字
    fun recentTurns(n: Int): List<Pair<String, String>> =
        msgs.value
            .filter { (it.role == "user" || it.role == "assistant") && !it.bad && it.text.isNotBlank() }
            .takeLast(n * 2)
            .map { it.role to it.text.take(300) }

    /** 接管刚建的会话（sid 换新、seq 归零），接着原会话追加（展示不清空，插个分隔）。 */
    fun adoptSid(newSid: String) {
        if (newSid.isEmpty()) return
        if (sid == newSid) return
        sid = newSid
        lastSeq = 0L
        if (msgs.value.isNotEmpty()) {
            // The divider is added only when there is earlier history to separate.
            msgs.value = msgs.value + ChatMsg("divider", "续接自上一场", System.currentTimeMillis())
        }
        persist()
        openStream()
    }

    private fun buildContext(onReady: (String) -> Unit) {
        if (ctxCache.value != null && System.currentTimeMillis() - ctxCacheAt < CTX_TTL) {
            onReady(ctxCache.value!!); return
        }
        // Only the latest build may write ctxCache, so a slower, older fetch can't overwrite a
        // newer result.
        ctxCacheJob?.cancel()
        ctxCacheJob = scope.launch {
            try {
                // If any of the three fetches fails, coroutineScope cancels the others and the
                // error lands in the catch below.
                val (subs, latest, watches) = kotlinx.coroutines.coroutineScope {
                    val sa = async { cloud.listSubs() }
                    val da = async { cloud.latestDigest() }
                    val wa = async { cloud.listWatches() }
                    Triple(sa.await(), da.await(), wa.await())
                }
                val digest = latest.first
                val parts = mutableListOf<String>()
                if (subs.isNotEmpty()) {
                    val act = subs.filter { it.status == "active" }
                    parts += "老板的订阅源：" + act.joinToString("、") {
                        if (it.type == "stock") "${it.name}(${it.feed_url})" else it.name
                    }
                }
                val watching = watches.filter { it.status == "watching" }
                if (watching.isNotEmpty()) {
                    parts += "老板让你追踪的事件：" + watching.joinToString("；") {
                        "「${it.topic}」${it.gist}（已记 ${it.hit_count} 条进展）"
                    }
                }
                if (digest != null) {
                    parts += "最新简报（${digest.digest_date} ${ctxEdition(digest.edition)}）导读：${digest.overview}"
                    val arc = cloud.getArchive(digest.id)
                    arc.second.filter { it.picked }.take(10).forEach {
                        parts += "· ${it.title}" + if (it.why.isNotEmpty()) "（${it.why}）" else ""
                    }
                }
                // The context is capped at 6000 characters so it stays bounded however many
                // sources or picks there are.
                val out = parts.joinToString("\n").take(6000)
                ctxCache.value = out
                ctxCacheAt = System.currentTimeMillis()
                onReady(out)
            } catch (e: Exception) { ctxCache.value = null; onReady("") }
        }
    }

    // 简报版次的中文名；flash-HHMM 显示为“特刊 HH:MM”
    private fun ctxEdition(e: String): String = when {
        e == "daily" -> "日报"
        e == "morning" -> "早刊"
        e == "noon" -> "午刊"
        e == "evening" -> "晚刊"
        // The format is "flash-HHMM": characters 6–7 are the hour and the rest the minutes, so
        // "flash-0930" shows as "特刊 09:30".
        e.startsWith("flash-") -> "特刊 " + e.substring(6, 8) + ":" + e.substring(8)
        else -> "简报"
    }

    private fun openStream() {
        if (!hasStaffd) return
        if (sid.isEmpty()) return
        // The generation is bumped before the old job is cancelled, so a loop still winding down
        // can see it has been replaced. The sid is copied so a later adoptSid can't retarget a
        // running loop.
        val gen = ++streamGen
        streamJob?.cancel()
        val s = sid
        streamJob = scope.launch { streamLoop(gen, s) }
    }
}
