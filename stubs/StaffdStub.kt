// staffd 的替身服务器（测试与本地运行用，不是真服务）：数据按用户存在内存里；小元/执行端是替身，
// 一句话进来就走一遍 queued → running → done，并按句子生成回答，以事件流推出去。
package com.veldetec.baton.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object StaffdStub {
    /** 测试钩子：下一次转写（/asr/stream 或非流式）要给出的话；用过即清，没设就按 WAV 本身生成。 */
    @Volatile var nextTranscript: String? = null
    /** 测试钩子：替身小元怎样回一句话。 */
    @Volatile var reply: (String) -> String = { "收到：「$it」。我是替身小元，这就照办。" }
    /** 测试钩子：下一轮（agent）小元先问用户的话（问题 to 选项），等到答复再照答复干；用过即清。 */
    @Volatile var nextAsk: Pair<String, List<String>>? = null
    /** 替身每走一步的停顿（毫秒）。 */
    @Volatile var stepMs = 80L
    /** 事件流心跳（`: ping`）间隔，毫秒。 */
    @Volatile var pingMs = 15_000L

    /** 电脑共享的真实文件夹：System 属性 baton.shareDir，缺省 <tmp>/baton-share（首次用到时读）。 */
    val shareDir: File by lazy { File(System.getProperty("baton.shareDir") ?: File(System.getProperty("java.io.tmpdir"), "baton-share").path).absoluteFile.also { it.mkdirs() } }
    /** 云盘的真实文件夹：共享文件夹旁边的 baton-clouddisk。 */
    val cloudDiskDir: File by lazy { File(shareDir.parentFile, "baton-clouddisk").also { it.mkdirs() } }

    /** 替身给订阅源 [subId] 新采到一条 [title]（此刻发布），排在信息流最前。 */
    fun collect(subId: String, title: String) {
        val at = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(java.time.OffsetDateTime.now().withNano(0))
        FEED.add(0, sobj("subscription_id" to subId, "source" to FEED.firstOrNull { it["subscription_id"] == JsonPrimitive(subId) }?.get("source"), "title" to title,
            "url" to "https://example.com/$subId/${id("new")}", "published_at" to at, "collected_at" to at, "summary" to "替身新采到的一条。"))
    }

    internal val users = ConcurrentHashMap<String, StaffdUser>()
    private val ids = AtomicLong()
    internal fun id(prefix: String) = "$prefix-${ids.incrementAndGet()}"

    /** 在 127.0.0.1 的空闲端口（port=0）起服务，返回基址。 */
    fun start(port: Int = 0): String {
        val h = StubHttp()
        h.get("healthz") { Res(200, "ok", "text/plain") }
        sessionRoutes(h)
        miscRoutes(h)
        voiceRoutes(h)
        fsRoutes(h)
        return h.start(port)
    }
}

internal fun secs() = System.currentTimeMillis() / 1000

/** 像 obj，但值为 null 的键不发（staffd 的回包不给非空字段发 null）。 */
internal fun sobj(vararg kv: Pair<String, Any?>) = JsonObject(kv.filter { it.second != null }.associate { it.first to js(it.second) })

internal fun err(status: Int, message: String) = json(obj("error" to message), status)

/** 带 bearer 的路由：认出用户后在该用户的锁里跑 handler。 */
internal fun StubHttp.on(method: String, pattern: String, h: StaffdUser.(Req) -> Res) = route(method, pattern) { r ->
    val uid = Accounts.userOfBearer(r.header("Authorization")) ?: return@route err(401, "请先登录")
    val u = StaffdStub.users.computeIfAbsent(uid) { StaffdUser(it) }
    synchronized(u) { u.h(r) }
}

internal fun Req.strList(k: String): List<String> = (json[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

internal class Project(val id: String, val name: String, val source: String, val device: String, val share: String, val path: String) {
    val created = secs()
}

internal class Sess(val id: String, val kind: String, val goal: String, val projectId: String, val parentSid: String) {
    val created = secs()
    var updated = created
    var state = "created"
    var error: String? = null
    var seq = 0L
    val events = mutableListOf<JsonObject>()
    val messages = mutableListOf<JsonObject>()
    val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    var gen = 0
    var deleted = false
    var brain: JsonElement = JsonNull
    var inbox: JsonElement = JsonNull
    var landed = false
    var tools = 0L
    var tokens = 0L
    var turns = 0
    var deps = listOf<String>()
    var outArtifacts = listOf<String>()
    var criteria: List<String>? = null
    var woStatus = ""
    var woAcceptedAt = 0L
    var rounds = 0
    val artifacts = LinkedHashMap<String, String>()
    val screens = mutableSetOf<String>()
    /** 小元问了话、正在等答复时：用户下一句从这里交给那一轮。 */
    var answer: LinkedBlockingQueue<String>? = null

    val busy get() = state == "queued" || state == "running"
    val terminal get() = state == "done" || state == "failed" || state == "stopped"

    /** 记一条事件并推给在听的流；keep=false（task_delta）只推不记，seq 不前进。 */
    fun emit(kind: String, text: String, data: JsonObject = JsonObject(emptyMap()), keep: Boolean = true) {
        if (keep) seq++
        val ev = sobj("seq" to seq, "ts" to secs(), "kind" to kind, "employee" to "小元", "text" to text, "data" to data)
        if (keep) events += ev
        updated = secs()
        listeners.forEach { it.offer(ev.toString()) }
    }

    fun setState(to: String, extra: Map<String, Any?> = emptyMap()) {
        state = to
        emit("state_changed", "", sobj("to" to to, *extra.toList().toTypedArray()))
    }

    fun brief() = sobj(
        "id" to id, "kind" to kind, "goal" to goal, "state" to state, "updated_at" to updated, "created_at" to created,
        "error" to error, "parent_sid" to parentSid, "project_id" to projectId,
        "brain" to brain.takeIf { it != JsonNull }, "inbox_project" to inbox.takeIf { it != JsonNull },
    )

    fun agentDto() = sobj(
        "id" to id, "title" to goal, "state" to state, "conclusive" to (if (state == "done") true else null),
        "tools" to tools, "landed" to landed, "error" to error, "created_at" to created, "updated_at" to updated,
        "parent_sid" to parentSid, "deps" to deps, "wo_status" to woStatus, "wo_accepted_at" to woAcceptedAt,
        "out_artifacts" to outArtifacts,
    )
}

/** 一个用户在替身里的全部数据；它本身也是这些数据的锁。 */
internal class StaffdUser(val id: String) {
    val projects = LinkedHashMap<String, Project>()
    val sessions = LinkedHashMap<String, Sess>()
    val recurring = LinkedHashMap<String, MutableMap<String, Any?>>()
    val attention = LinkedHashMap<String, JsonObject>()
    val state = LinkedHashMap<String, JsonObject>()
    val threads = LinkedHashMap<String, MutableMap<String, Any?>>()
    val cards = HashMap<String, String>()
    /** 用过大脑的会话（删了也留着，用量照算）。 */
    val spent = LinkedHashMap<String, Sess>()
    val devices = mutableListOf("stub-pc")
    val nodeTasks = mutableListOf<JsonObject>()
    var douyinStep = -1
    var douyinAt: String? = null

    init {
        val a = StaffdStub.id("att")
        attention[a] = sobj("id" to a, "kind" to "ask", "source_ref" to "", "project" to "", "title" to "周报要不要发给团队？",
            "detail" to "替身小元备好了本周周报，等你一句话。", "priority" to 2, "due_at" to secs() + 3600, "options" to listOf("发", "先不发"))
        threads["th-daily"] = mutableMapOf("scenario" to "daily_digest", "at_times" to listOf("08:00", "18:00"))
        threads["th-stock"] = mutableMapOf("scenario" to "stock_daily", "at_times" to listOf("08:30", "12:30"))
    }

    /** 用户说了一句：记进会话、回声事件，再由替身在后台把这一轮走完。 */
    fun say(s: Sess, text: String, images: List<String>) {
        s.messages += sobj("role" to "user", "text" to text, "ts" to secs(), "image" to images.firstOrNull())
        s.emit(if (s.kind == "agent") "task_user" else "chat_user", text, sobj("images" to images))
        s.setState("queued")
        s.answer = null
        val gen = ++s.gen
        thread(isDaemon = true, name = "staffd-turn") { turn(s, gen, text) }
    }

    private fun turn(s: Sess, gen: Int, text: String) {
        fun step(block: () -> Unit): Boolean {
            Thread.sleep(StaffdStub.stepMs)
            synchronized(this) { if (s.gen != gen || s.deleted) return false; block(); return true }
        }
        if (!step { s.setState("running") }) return
        var heard = text
        if (s.kind == "agent") StaffdStub.nextAsk?.let { (q, opts) ->
            StaffdStub.nextAsk = null
            val box = LinkedBlockingQueue<String>()
            if (!step { s.answer = box; s.emit("task_ask", q, sobj("options" to opts)) }) return
            while (true) { if (s.gen != gen || s.deleted) return; heard = box.poll(StaffdStub.stepMs, TimeUnit.MILLISECONDS) ?: continue; break }
        }
        val answer = StaffdStub.reply(heard)
        if (s.kind == "agent" && !step {
                s.emit("task_plan", "", sobj("items" to listOf(
                    sobj("text" to "看懂要做什么", "status" to "done"), sobj("text" to "动手做", "status" to "doing"),
                    sobj("text" to "交付结果", "status" to "pending"))))
                val shot = "shot${s.seq + 1}.png"
                s.screens += shot
                s.emit("task_tool", "截了一张屏", sobj("tool" to "screen_shot", "detail" to "截了一张屏", "ok" to true,
                    "body" to obj("ok" to true, "image" to shot).toString()))
                val path = "reply-${s.rounds + 1}.md"
                s.artifacts[path] = "# ${s.goal}\n\n$answer\n"
                s.emit("task_tool", "写入 $path", sobj("tool" to "write_file", "detail" to "写入 $path", "ok" to true, "path" to path,
                    "body" to obj("ok" to true, "path" to path).toString()))
                s.tools += 2
            }) return
        for (chunk in answer.chunked((answer.length + 3) / 4 + 1)) if (!step { s.emit("task_delta", chunk, keep = false) }) return
        step {
            if (s.kind == "chat") cardsFor(s, text)
            s.emit("task_message", answer)
            s.messages += sobj("role" to "assistant", "text" to answer, "ts" to secs())
            s.tokens += (text.length + answer.length) * 2L + 200
            s.turns++
            spent[s.id] = s
            if (s.criteria != null) { s.rounds++; s.woStatus = "delivered" }
            s.setState("done", mapOf("tools" to s.tools, "conclusive" to true, "landed" to s.landed))
        }
    }

    /** 替身的执行卡：话里有「邮件」就备一封待确认的邮件，有「监控」就备一个待上线的监控。 */
    private fun cardsFor(s: Sess, text: String) {
        if ("邮件" in text) {
            val id = StaffdStub.id("exec").also { cards[it] = "pending" }
            s.emit("exec_request", "", sobj("exec_id" to id, "to" to "team@example.com", "subject" to "替身小元代写", "body" to text))
        }
        if ("监控" in text) {
            val id = StaffdStub.id("mon").also { cards[it] = "pending" }
            s.emit("monitor_request", "", sobj("monitor_id" to id, "name" to text.take(20), "scope_labels" to listOf("上期所"),
                "kinds_labels" to listOf("新品种"), "notice_mins" to 30,
                "channels" to listOf(sobj("id" to "email", "label" to "邮件", "ok" to true, "tail" to "", "hint" to ""))))
        }
    }

    fun newSession(kind: String, goal: String, projectId: String, parentSid: String) =
        Sess(StaffdStub.id("s"), kind, goal, projectId, parentSid).also { sessions[it.id] = it }

    fun drop(s: Sess) {
        sessions.remove(s.id)
        s.deleted = true
        s.listeners.forEach { it.offer(END) }
    }
}

internal const val END = "\u0000end"

private fun sessionRoutes(h: StubHttp) {
    fun StaffdUser.sess(r: Req) = sessions[r.param("sid")]
    val gone = err(404, "session not found")

    h.on("POST", "sessions") { r ->
        val goal = r.str("goal").orEmpty()
        val kind = r.str("kind") ?: "chat"
        if (goal.isBlank()) return@on err(400, "goal 不能为空")
        val pid = r.str("project_id").orEmpty()
        if (kind == "agent" && pid !in projects) return@on err(404, "项目不在了")
        val s = newSession(kind, goal, pid, "")
        r.json["brain"]?.let { s.brain = it }
        r.str("inbox_project")?.let { p -> s.inbox = obj("id" to p, "name" to (projects[p]?.name ?: p)) }
        (r.json["work_order"] as? JsonObject)?.let { wo ->
            s.criteria = (wo["criteria"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
            s.woStatus = "pending"
        }
        val images = r.strList("images").ifEmpty { listOfNotNull(r.str("image")) }
        say(s, goal, images.indices.map { "images/${s.id}-$it.png" })
        json(obj("session_id" to s.id))
    }
    h.on("GET", "sessions") { json(sessions.values.sortedByDescending { it.updated }.map { it.brief() }) }
    h.on("GET", "sessions/{sid}") { r ->
        val s = sess(r) ?: return@on gone
        json(JsonObject(s.brief() + mapOf("chat" to obj("messages" to s.messages), "events" to JsonArray(s.events))))
    }
    h.on("DELETE", "sessions/{sid}") { r ->
        val s = sess(r) ?: return@on gone
        if (s.busy) return@on err(409, "还在忙")
        drop(s)
        json(obj("ok" to true))
    }
    h.on("POST", "sessions/{sid}/chat") { r ->
        val s = sess(r) ?: return@on gone
        val text = r.str("text").orEmpty()
        if (text.isBlank()) return@on err(400, "text 不能为空")
        if (s.busy) {
            // 小元在等答复：这句就是答复，交给正在等的那一轮
            val box = s.answer ?: return@on err(409, "小元还在回上一条")
            s.answer = null
            s.messages += sobj("role" to "user", "text" to text, "ts" to secs())
            s.emit("task_user", text)
            box.offer(text)
            return@on json(obj("ok" to true))
        }
        r.json["brain"]?.let { s.brain = it }
        val n = (r.strList("images").ifEmpty { listOfNotNull(r.str("image")) }).size
        say(s, text, (0 until n).map { "images/${s.id}-${s.seq}-$it.png" })
        json(obj("ok" to true))
    }
    h.on("POST", "sessions/{sid}/stop") { r ->
        val s = sess(r) ?: return@on gone
        if (s.busy) {
            s.gen++
            if (s.kind == "chat") { s.emit("task_message", "好，先停在这儿。"); s.messages += sobj("role" to "assistant", "text" to "好，先停在这儿。", "ts" to secs()) }
            s.setState("stopped")
        }
        json(obj("ok" to true))
    }
    h.on("GET", "sessions/{sid}/events") { r ->
        val s = sess(r) ?: return@on gone
        val q = LinkedBlockingQueue<String>()
        s.listeners += q
        val history = s.events.map { it.toString() }
        Res(200, contentType = "text/event-stream; charset=utf-8", headers = mapOf("Cache-Control" to "no-cache"), stream = { out ->
            try {
                for (e in history) out.write("data: $e\n\n".toByteArray())
                out.flush()
                while (true) {
                    val m = q.poll(StaffdStub.pingMs, TimeUnit.MILLISECONDS)
                    if (m == END) break
                    out.write((if (m == null) ": ping\n\n" else "data: $m\n\n").toByteArray())
                    out.flush()
                }
            } finally { s.listeners.remove(q) }
        })
    }
    h.on("POST", "sessions/{sid}/children") { r ->
        val p = sess(r) ?: return@on gone
        val goal = r.str("goal").orEmpty()
        if (goal.isBlank()) return@on err(400, "goal 不能为空")
        val s = newSession(r.str("kind") ?: "chat", goal, p.projectId, p.id)
        s.deps = r.strList("deps"); s.outArtifacts = r.strList("out_artifacts")
        say(s, goal, emptyList())
        json(obj("session_id" to s.id))
    }
    h.on("PATCH", "sessions/{sid}/inbox") { r ->
        val s = sess(r) ?: return@on gone
        s.inbox = r.json["inbox_project"] ?: JsonNull
        json(obj("ok" to true))
    }
    h.on("POST", "sessions/{sid}/brain") { r ->
        val s = sess(r) ?: return@on gone
        s.brain = r.json["brain"] ?: JsonNull
        json(obj("ok" to true))
    }
    h.on("POST", "sessions/{sid}/land") { r ->
        val s = sess(r) ?: return@on gone
        s.landed = true
        json(obj("ok" to true))
    }
    h.on("POST", "sessions/{sid}/accept") { r ->
        val s = sess(r) ?: return@on gone
        s.woStatus = "accepted"; s.woAcceptedAt = secs()
        s.emit("task_acc", "", obj("action" to "accept"))
        json(obj("ok" to true, "status" to "accepted"))
    }
    h.on("POST", "sessions/{sid}/rework") { r ->
        val s = sess(r) ?: return@on gone
        // The app sends the rework text through /chat first and records it here.
        s.woStatus = "rework"
        s.emit("task_acc", "", obj("action" to "rework"))
        json(obj("ok" to true))
    }
    h.on("GET", "sessions/{sid}/deliverables") { r ->
        val s = sess(r) ?: return@on gone
        json(obj(
            "work_order" to sobj("criteria" to s.criteria.orEmpty(), "rounds" to s.rounds, "status" to s.woStatus, "accepted_at" to s.woAcceptedAt),
            "deliverables" to s.artifacts.map { (p, t) -> obj("path" to p, "size" to t.toByteArray().size) },
        ))
    }
    h.on("GET", "sessions/{sid}/artifacts/raw") { r ->
        val s = sess(r) ?: return@on gone
        val t = s.artifacts[r.query["path"].orEmpty()] ?: return@on err(404, "文件不在了")
        json(obj("kind" to "text", "mime" to "text/markdown", "text" to t))
    }
    h.on("GET", "sessions/{sid}/screens/{name}") { r ->
        val s = sess(r) ?: return@on gone
        if (r.param("name") !in s.screens) return@on err(404, "截图不在了")
        json(obj("data" to pngDataUrl(r.param("name"))))
    }

    h.on("GET", "projects") { json(obj("projects" to projects.values.map { projectJson(it) })) }
    h.on("POST", "projects") { r ->
        val name = r.str("name").orEmpty()
        if (name.isBlank()) return@on err(400, "项目名不能为空")
        val p = Project(StaffdStub.id("p"), name, r.str("source") ?: "desktop", r.str("device_name") ?: r.str("device").orEmpty(),
            r.str("share").orEmpty(), r.str("path").orEmpty())
        projects[p.id] = p
        json(projectJson(p))
    }
    h.on("DELETE", "projects/{id}") { r ->
        val id = r.param("id")
        if (id !in projects) return@on err(404, "项目不在了")
        val mine = sessions.values.filter { it.projectId == id }
        if (mine.any { it.busy }) return@on err(409, "项目下还有对话在跑")
        mine.forEach { drop(it) }
        projects.remove(id)
        json(obj("ok" to true))
    }
    h.on("GET", "projects/{id}/sessions") { r ->
        if (r.param("id") !in projects) return@on err(404, "项目不在了")
        json(obj("sessions" to sessions.values.filter { it.projectId == r.param("id") }.sortedByDescending { it.updated }.map { it.agentDto() }))
    }
    h.on("GET", "projects/{id}/tree") { r ->
        if (r.param("id") !in projects) return@on err(404, "项目不在了")
        json(obj("nodes" to sessions.values.filter { it.projectId == r.param("id") }.map {
            sobj("sid" to it.id, "parent_sid" to it.parentSid, "title" to it.goal, "state" to it.state,
                "conclusive" to (if (it.state == "done") true else null), "landed" to it.landed, "deps" to it.deps)
        }))
    }
}

private fun StaffdUser.projectJson(p: Project): JsonObject {
    val mine = sessions.values.filter { it.projectId == p.id }
    return obj("id" to p.id, "name" to p.name, "source" to p.source, "device" to p.device, "share" to p.share, "path" to p.path,
        "session_count" to mine.size, "last_activity_at" to (mine.maxOfOrNull { it.updated } ?: p.created), "created_at" to p.created)
}
