// motuo 云后端的替身（测试与本地运行用，不是真服务）：/api/v1 下 app 调用的全部接口，数据按用户存在内存里；
// 行情、简报、股票名片、数码比价与余额只读 stubs/motuo-data.json。
package com.veldetec.baton.stubs

import com.veldetec.baton.core.cloud.YUAN_KIND_ORDER
import com.veldetec.baton.core.cloud.yuanKindLabel
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

private typealias Rec = MutableMap<String, Any?>

/** JSON → 可改的 Kotlin 值（对象成 LinkedHashMap，数组成 MutableList）。 */
private fun plain(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> LinkedHashMap<String, Any?>().also { m -> e.forEach { (k, v) -> m[k] = plain(v) } }
    is JsonArray -> e.mapTo(mutableListOf()) { plain(it) }
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

private fun Rec.s(k: String): String = this[k]?.toString().orEmpty()
private fun Rec.d(k: String): Double = (this[k] as? Number)?.toDouble() ?: 0.0
@Suppress("UNCHECKED_CAST") private fun Any?.recs(): MutableList<Rec> = (this as? MutableList<Rec>) ?: mutableListOf()
@Suppress("UNCHECKED_CAST") private fun Any?.strs(): List<String> = (this as? List<Any?>).orEmpty().map { it.toString() }

private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun instant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() ?: runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

/** 只读的演示数据：stubs/motuo-data.json（或 -Dbaton.stubData 指的文件）。 */
private object Data {
    @Suppress("UNCHECKED_CAST")
    val root: Map<String, Any?> by lazy {
        plain(Json.parseToJsonElement(File(System.getProperty("baton.stubData") ?: "stubs/motuo-data.json").readText())) as Map<String, Any?>
    }
    fun list(k: String): List<Rec> = root[k].recs()
    /** 深拷贝一份，做每个用户可改的初始数据。 */
    fun copy(k: String): MutableList<Rec> = list(k).mapTo(mutableListOf()) { plain(js(it)) as Rec }
    fun archive(id: String) = list("archives").firstOrNull { it.s("id") == id }
    fun stock(code: String) = list("stocks").firstOrNull { it.s("code") == code }
}

/** 一个用户的全部数据。 */
private class U {
    private var seq = 0L
    fun newId(prefix: String) = "$prefix-${++seq}"
    var rev = 0L                                     // 笔记变更游标
    val subs = Data.copy("subscriptions")
    val watches = mutableListOf<Rec>()
    val events = HashMap<String, MutableList<Rec>>()
    val monitors = Data.copy("monitors").onEach { m ->
        events[m.s("id")] = m.remove("events").recs()
        for (k in listOf("scope", "kinds", "channels")) m[k] = js(m["${k}_list"] ?: emptyList<String>()).toString()
    }
    val notes = LinkedHashMap<String, Rec>()
    val versions = HashMap<String, MutableList<Rec>>()
    var versionSeq = 0L
    val memories = mutableListOf<Rec>()
    var memorySeq = 0L
    val itemState = HashMap<String, Rec>()          // 简报条目 id → {feedback, read_at}
    val reads = LinkedHashSet<String>()
    val prefs: Rec = linkedMapOf("morning_time" to "08:00", "evening_time" to "18:00", "stock_am_time" to "08:30", "stock_pm_time" to "12:30", "notes_disabled" to false)
    var budget = 0.0
    var mail: Rec? = null
    var sendKey: String? = null
    val receipts = mutableListOf<Rec>()
    val jobs = Data.copy("routine_jobs")
    val pending = Data.copy("routine_pending")
    var runSeq = 0L
}

object MotuoStub {
    private const val V = "api/v1"
    private const val RUN_MS = 2000L                 // 例行任务一轮跑多久
    private val users = ConcurrentHashMap<String, U>()
    private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    /** 测试钩子：更新清单的 data（null = 演示数据里的当前版本）。 */
    @Volatile var update: Any? = null

    /** 起服务，返回基址。 */
    fun start(): String {
        val h = StubHttp()
        auth(h); digest(h); notes(h); memory(h); user(h); routine(h)
        return h.start()
    }

    /** 需要登录的路由：没带、过期或吊销的 access token 一律 401。 */
    private fun StubHttp.a(method: String, path: String, fn: (Req, U) -> Res) = route(method, "$V/$path") { r ->
        val uid = Accounts.userOfBearer(r.header("Authorization")) ?: return@route fail("需要登录", 401)
        val u = users.computeIfAbsent(uid) { U() }
        synchronized(u) { fn(r, u) }
    }

    private fun notFound(what: String) = fail("${what}不存在", 404)

    /** 记一条办事回执，串成哈希链。 */
    private fun receipt(u: U, kind: String, title: String, outcome: String = "ok") {
        val seq = u.receipts.size + 1L
        val prev = u.receipts.lastOrNull()?.s("hash").orEmpty()
        val at = now()
        u.receipts += linkedMapOf("id" to "rc-$seq", "seq" to seq, "kind" to kind, "title" to title, "outcome" to outcome,
            "created_at" to at, "prev_hash" to prev, "hash" to chainHash(prev, seq, kind, title, outcome, at))
    }

    private fun chainHash(prev: String, seq: Long, kind: String, title: String, outcome: String, at: String): String =
        MessageDigest.getInstance("SHA-256").digest("$prev|$seq|$kind|$title|$outcome|$at".toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------- 登录 ----------
    private fun auth(h: StubHttp) {
        h.post("$V/auth/login") { r -> Accounts.login(r.str("email"), r.str("password"))?.let { ok(it) } ?: fail("邮箱或密码不对", 401) }
        h.post("$V/auth/refresh") { r -> Accounts.refresh(r.str("refresh_token"))?.let { ok(it) } ?: fail("登录已失效，请重新登录", 401) }
        h.post("$V/auth/logout") { r -> Accounts.logout(r.str("refresh_token")); ok() }
        h.post("$V/auth/logout-all") { r ->
            val uid = Accounts.userOfBearer(r.header("Authorization")) ?: return@post fail("需要登录", 401)
            Accounts.logoutAll(uid); ok()
        }
    }

    // ---------- 订阅、追踪、监控、简报、股票、数码比价 ----------
    private fun digest(h: StubHttp) {
        h.a("GET", "digest/subscriptions") { _, u -> ok(obj("subscriptions" to u.subs)) }
        h.a("POST", "digest/subscriptions") { r, u ->
            val type = r.str("type")?.trim().orEmpty(); val name = r.str("name")?.trim().orEmpty()
            val feed = r.str("feed_url")?.trim().orEmpty()
            when {
                type.isEmpty() || name.isEmpty() -> fail("类型和名称不能为空")
                type == "stock" && Data.stock(feed) == null -> fail("没有这只股票：$feed")
                feed.isNotEmpty() && u.subs.any { it.s("type") == type && it.s("feed_url") == feed } -> fail("已经订阅过了")
                else -> {
                    val s: Rec = linkedMapOf("id" to u.newId("sub"), "type" to type, "name" to name, "feed_url" to feed, "status" to "active",
                        "starred" to false, "last_error" to "", "created_at" to now())
                    u.subs += s; receipt(u, "subscription", "订阅「$name」"); ok(s)
                }
            }
        }
        h.a("PATCH", "digest/subscriptions/{id}") { r, u ->
            val s = u.subs.firstOrNull { it.s("id") == r.param("id") } ?: return@a notFound("订阅")
            for (k in listOf("name", "feed_url", "status")) r.str(k)?.let { s[k] = it.trim() }
            r.bool("starred")?.let { s["starred"] = it }
            ok(s)
        }
        h.a("DELETE", "digest/subscriptions/{id}") { r, u -> if (u.subs.removeIf { it.s("id") == r.param("id") }) ok() else notFound("订阅") }
        h.a("GET", "providers") { _, _ -> ok(obj("providers" to Data.list("providers"))) }

        h.a("GET", "watches") { _, u -> ok(obj("watches" to u.watches)) }
        h.a("POST", "watches") { r, u ->
            val topic = r.str("topic")?.trim().orEmpty()
            if (topic.isEmpty()) return@a fail("追踪主题不能为空")
            if (u.watches.any { it.s("topic") == topic && it.s("status") == "watching" }) return@a fail("已经在追踪「$topic」了")
            val w: Rec = linkedMapOf("id" to u.newId("watch"), "topic" to topic, "gist" to r.str("gist").orEmpty(), "keywords" to r.str("keywords").orEmpty(),
                "status" to "watching", "source" to "app", "hit_count" to 0, "created_at" to now())
            u.watches += w; receipt(u, "watch", "追踪「$topic」"); ok(w)
        }
        h.a("PATCH", "watches/{id}") { r, u ->
            val w = u.watches.firstOrNull { it.s("id") == r.param("id") } ?: return@a notFound("追踪")
            val st = r.str("status") ?: w.s("status")
            if (st != "watching" && st != "closed") return@a fail("未知状态：$st")
            w["status"] = st
            if (st == "closed") w["closed_at"] = now() else w.remove("closed_at")
            ok(w)
        }

        h.a("GET", "monitors") { _, u -> ok(obj("monitors" to u.monitors)) }
        h.a("GET", "monitors/{id}/events") { r, u ->
            val ev = u.events[r.param("id")] ?: return@a notFound("监控")
            ok(obj("events" to ev.sortedByDescending { it.s("created_at") }))
        }
        h.a("PATCH", "monitors/{id}") { r, u ->
            val m = u.monitors.firstOrNull { it.s("id") == r.param("id") } ?: return@a notFound("监控")
            val st = r.str("status").orEmpty()
            when {
                m.s("status") == "closed" -> fail("这个监控已经停了")
                st != "active" && st != "paused" -> fail("未知状态：$st")
                else -> { m["status"] = st; receipt(u, "monitor", (if (st == "paused") "暂停监控「" else "恢复监控「") + m.s("name") + "」"); ok(m) }
            }
        }
        h.a("DELETE", "monitors/{id}") { r, u ->
            val m = u.monitors.firstOrNull { it.s("id") == r.param("id") } ?: return@a notFound("监控")
            m["status"] = "closed"; receipt(u, "monitor", "停止监控「${m.s("name")}」"); ok(m)
        }

        h.a("GET", "digest/archives") { r, _ ->
            val date = r.query["date"].orEmpty()
            val list = Data.list("archives").filter { date.isEmpty() || it.s("digest_date") == date }
                .sortedByDescending { it.s("generated_at") }.map { it.filterKeys { k -> k != "items" } }
            ok(obj("archive" to list.firstOrNull(), "archives" to list))
        }
        h.a("GET", "digest/archives/{id}") { r, u ->
            val a = Data.archive(r.param("id")) ?: return@a notFound("这期简报")
            ok(obj("archive" to a.filterKeys { it != "items" }, "items" to a["items"].recs().map { it + u.itemState[it.s("id")].orEmpty() }))
        }
        h.a("POST", "digest/items/{id}/feedback") { r, u ->
            val id = r.param("id"); val fb = r.str("feedback").orEmpty()
            when {
                fb !in setOf("mute", "valuable", "") -> fail("未知反馈：$fb")
                Data.list("archives").none { a -> a["items"].recs().any { it.s("id") == id } } -> notFound("条目")
                else -> { val st = u.itemState.getOrPut(id) { linkedMapOf() }; st["feedback"] = fb; st.putIfAbsent("read_at", now()); ok() }
            }
        }
        h.a("GET", "digest/preferences") { _, u -> ok(u.prefs) }
        h.a("PUT", "digest/preferences") { r, u ->
            val keys = listOf("morning_time", "evening_time", "stock_am_time", "stock_pm_time")
            val bad = keys.firstOrNull { k -> r.str(k)?.let { !TIME.matches(it) } == true }
            if (bad != null) return@a fail("时间格式应为 HH:MM：${r.str(bad)}")
            keys.forEach { k -> r.str(k)?.let { u.prefs[k] = it } }
            r.bool("notes_disabled")?.let { u.prefs["notes_disabled"] = it }
            ok(u.prefs)
        }
        h.a("GET", "digest/stock-cards") { r, _ ->
            val codes = r.query["codes"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            ok(obj("cards" to codes.mapNotNull { c -> Data.stock(c)?.filterKeys { it != "pinyin" } }))
        }
        h.a("GET", "stock/search") { r, _ ->
            val q = r.query["q"].orEmpty().trim().lowercase()
            val hits = if (q.isEmpty()) emptyList() else Data.list("stocks").filter {
                it.s("code").startsWith(q) || it.s("name").lowercase().contains(q) || it.s("pinyin").startsWith(q)
            }
            ok(obj("items" to hits.take(10).map { mapOf("code" to it["code"], "name" to it["name"], "pinyin" to it["pinyin"]) }))
        }

        h.a("GET", "digital/skus") { r, _ ->
            val cat = r.query["category"].orEmpty()
            ok(obj("skus" to Data.list("digital").filter { cat.isEmpty() || it.s("category") == cat }.map { q ->
                val best = q["offers"].recs().minByOrNull { net(it) }
                mapOf("sku_key" to q["sku_key"], "title" to q["title"], "category" to q["category"], "brand" to q["brand"], "specs" to q["specs"],
                    "best_net" to (best?.let { net(it) } ?: 0.0), "platform" to best?.s("platform").orEmpty(), "offers" to q["offers"].recs().size)
            }))
        }
        h.a("GET", "digital/card") { r, _ ->
            val q = Data.list("digital").firstOrNull { it.s("sku_key") == r.query["sku"] } ?: return@a notFound("这个型号")
            val offers = q["offers"].recs()
            val best = offers.minByOrNull { net(it) }
            val bestNet = best?.let { net(it) } ?: 0.0
            @Suppress("UNCHECKED_CAST") val sub = q["subsidy"] as? Rec
            val cut = if (sub != null && sub["active"] != false) minOf(bestNet * sub.d("rate"), sub.d("cap")) else 0.0
            ok(obj("card" to mapOf("sku_key" to q["sku_key"], "title" to q["title"], "category" to q["category"], "offers" to offers,
                "best_net" to bestNet, "recommended" to best?.s("platform").orEmpty(), "subsidy" to sub, "best_subsidized" to bestNet - cut)))
        }
    }

    private fun net(o: Rec) = (o.d("price") - o.d("coupon_extra")).coerceAtLeast(0.0)

    // ---------- 笔记 ----------
    private fun notes(h: StubHttp) {
        fun bump(u: U, n: Rec) { n["rev"] = ++u.rev }
        fun view(n: Rec) = n.filterKeys { it != "rev" }
        fun page(u: U, list: List<Rec>) = ok(obj("notes" to list.map { view(it) }, "cursor" to u.rev.toString()))
        fun snapshot(u: U, n: Rec) {
            u.versions.getOrPut(n.s("id")) { mutableListOf() } += linkedMapOf("id" to ++u.versionSeq, "note_id" to n["id"],
                "title" to n["title"], "content" to n["content"], "pinned" to n["pinned"], "created_at" to now())
        }

        h.a("GET", "notes") { r, u ->
            val since = r.query["since"]?.toLongOrNull() ?: 0L
            page(u, u.notes.values.filter { (it["rev"] as Long) > since }.sortedBy { it["rev"] as Long })
        }
        h.a("GET", "notes/trash") { _, u -> page(u, u.notes.values.filter { it["deleted"] == true }.sortedByDescending { it.s("updated_at") }) }
        h.a("PUT", "notes/{id}") { r, u ->
            val id = r.param("id")
            val at = r.str("client_updated_at")?.takeIf { instant(it) != null } ?: now()
            val n = u.notes[id]
            // 服务端副本更新：以服务端为准，原样返回
            if (n != null && instant(n.s("updated_at"))!! > instant(at)!!) return@a ok(view(n))
            val title = r.str("title").orEmpty(); val content = r.str("content").orEmpty()
            val note = n ?: linkedMapOf<String, Any?>("id" to id, "created_at" to now()).also { u.notes[id] = it }
            if (n != null && (n.s("title") != title || n.s("content") != content)) snapshot(u, n)
            note.putAll(mapOf("title" to title, "content" to content, "pinned" to (r.bool("pinned") ?: false),
                "private" to (r.bool("private") ?: false), "deleted" to false, "updated_at" to at))
            bump(u, note); ok(view(note))
        }
        h.a("DELETE", "notes/{id}") { r, u ->
            val n = u.notes[r.param("id")] ?: return@a notFound("笔记")
            n["deleted"] = true; n["updated_at"] = now(); bump(u, n); ok(view(n))
        }
        h.a("POST", "notes/{id}/restore") { r, u ->
            val n = u.notes[r.param("id")]?.takeIf { it["deleted"] == true } ?: return@a notFound("回收站里的这条笔记")
            n["deleted"] = false; n["updated_at"] = now(); bump(u, n); ok(view(n))
        }
        h.a("DELETE", "notes/{id}/purge") { r, u ->
            val id = r.param("id")
            if (u.notes[id]?.get("deleted") != true) return@a notFound("回收站里的这条笔记")
            u.notes.remove(id); u.versions.remove(id); ok(obj("id" to id))
        }
        h.a("GET", "notes/{id}/versions") { r, u ->
            if (r.param("id") !in u.notes) return@a notFound("笔记")
            ok(obj("versions" to u.versions[r.param("id")].orEmpty().reversed().map {
                mapOf("id" to it["id"], "title" to it["title"], "size" to it.s("content").length, "created_at" to it["created_at"])
            }))
        }
        fun version(r: Req, u: U) = u.versions[r.param("id")]?.firstOrNull { it.s("id") == r.param("vid") }
        h.a("GET", "notes/{id}/versions/{vid}") { r, u -> version(r, u)?.let { ok(it) } ?: notFound("这个版本") }
        h.a("POST", "notes/{id}/versions/{vid}/restore") { r, u ->
            val n = u.notes[r.param("id")]; val v = version(r, u)
            if (n == null || v == null) return@a notFound("这个版本")
            snapshot(u, n)
            n.putAll(mapOf("title" to v["title"], "content" to v["content"], "pinned" to v["pinned"], "deleted" to false, "updated_at" to now()))
            bump(u, n); ok(view(n))
        }
    }

    // ---------- 记忆池 ----------
    private fun memory(h: StubHttp) {
        fun find(r: Req, u: U) = r.param("id").toLongOrNull()?.let { id -> u.memories.firstOrNull { it["id"] == id } }
        fun add(u: U, kind: String, title: String, body: String, tags: String, status: String, source: String): Rec {
            val at = now()
            return linkedMapOf<String, Any?>("id" to ++u.memorySeq, "kind" to kind, "title" to title, "body" to body, "tags" to tags,
                "confidence" to if (source == "user") "high" else "medium", "importance" to 0.5, "status" to status, "source" to source,
                "recall_count" to 0, "created_at" to at, "updated_at" to at).also { u.memories += it }
        }
        fun setStatus(path: String, from: Set<String>, to: String) = h.a("POST", "memory/{id}/$path") { r, u ->
            val m = find(r, u) ?: return@a notFound("记忆")
            if (m.s("status") !in from) return@a fail("这条记忆现在是「${m.s("status")}」，不能这样改")
            m["status"] = to; m["updated_at"] = now(); ok()
        }

        h.a("GET", "memory") { r, u ->
            val want = r.query["status"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            ok(obj("memories" to u.memories.filter { want.isEmpty() || it.s("status") in want }.sortedByDescending { it.s("updated_at") }))
        }
        h.a("POST", "memory") { r, u ->
            val kind = r.str("kind")?.trim().orEmpty(); val title = r.str("title")?.trim().orEmpty()
            when {
                kind !in YUAN_KIND_ORDER -> fail("未知的记忆类别：$kind")
                title.isEmpty() -> fail("标题不能为空")
                title.length > 128 -> fail("标题太长（最多 128 字）")
                else -> {
                    val m = add(u, kind, title, r.str("body").orEmpty(), r.str("tags").orEmpty(), "active", "user")
                    receipt(u, "memory", "记下「$title」"); ok(m)
                }
            }
        }
        h.a("PUT", "memory/{id}") { r, u ->
            val m = find(r, u) ?: return@a notFound("记忆")
            r.str("kind")?.let { if (it !in YUAN_KIND_ORDER) return@a fail("未知的记忆类别：$it") }
            if (r.str("title")?.isBlank() == true) return@a fail("标题不能为空")
            for (k in listOf("title", "body", "tags", "kind")) r.str(k)?.let { m[k] = it }
            m["updated_at"] = now(); ok()
        }
        setStatus("confirm", setOf("pending"), "active")
        setStatus("reject", setOf("pending"), "rejected")
        setStatus("restore", setOf("deleted", "rejected"), "active")
        h.a("DELETE", "memory/{id}") { r, u ->
            val m = find(r, u) ?: return@a notFound("记忆")
            m["status"] = "deleted"; m["updated_at"] = now(); ok()
        }
        // 池子空时从订阅与追踪导入，待用户确认
        h.a("POST", "memory/seed") { _, u ->
            if (u.memories.isNotEmpty()) return@a ok(obj("seeded" to false, "count" to 0))
            u.subs.forEach { add(u, "interest", "订阅了「${it.s("name")}」", it.s("feed_url"), it.s("type"), "pending", "seed") }
            u.watches.filter { it.s("status") == "watching" }.forEach { add(u, "interest", "在追踪「${it.s("topic")}」", it.s("gist"), "watch", "pending", "seed") }
            ok(obj("seeded" to u.memories.isNotEmpty(), "count" to u.memories.size))
        }
        h.a("GET", "memory/export") { _, u ->
            val active = u.memories.filter { it.s("status") == "active" }
            val md = buildString {
                append("# 我的记忆\n")
                for (k in YUAN_KIND_ORDER) {
                    val ms = active.filter { it.s("kind") == k }
                    if (ms.isEmpty()) continue
                    append("\n## ").append(yuanKindLabel(k)).append("\n\n")
                    ms.forEach { m -> append("- **").append(m.s("title")).append("**"); if (m.s("body").isNotEmpty()) append("：").append(m.s("body")); append('\n') }
                }
            }
            ok(obj("markdown" to md))
        }
    }

    // ---------- 账户：余额、阅读、预算、通道、账单、回执 ----------
    private fun user(h: StubHttp) {
        // 更新清单（UpdateManifest）：替身只报当前版本，不提供新包；测试可经 [update] 换成新版
        h.get("$V/app/manifest") { ok(update ?: Data.root["update"]) }
        h.a("GET", "user/balance") { _, _ -> ok(obj("balance" to Data.root["balance"])) }
        h.a("POST", "reads") { r, u ->
            val key = r.str("item_key").orEmpty()
            if (key.isEmpty()) return@a fail("缺 item_key")
            u.reads += "${r.str("kind")}|$key"
            key.removePrefix("digest:").takeIf { it != key }?.let { id -> u.itemState.getOrPut(id) { linkedMapOf() }.putIfAbsent("read_at", now()) }
            ok()
        }
        fun quota(u: U): Res {
            val spent = 0.0                               // 替身不计费：本月没有花费
            return ok(obj("monthly_budget" to u.budget, "month_spent" to spent,
                "pct" to if (u.budget > 0) spent / u.budget * 100 else 0.0, "blocked" to (u.budget > 0 && spent >= u.budget)))
        }
        h.a("GET", "user/quota") { _, u -> quota(u) }
        h.a("PUT", "user/quota") { r, u ->
            val b = r.num("monthly_budget") ?: return@a fail("缺 monthly_budget")
            if (b < 0) return@a fail("预算不能是负数")
            u.budget = b; receipt(u, "quota", if (b == 0.0) "取消月预算" else "月预算设为 $b"); quota(u)
        }

        fun mailView(m: Rec?) = obj("mail" to m?.let { it.filterKeys { k -> k != "password" } + ("has_password" to it.s("password").isNotEmpty()) })
        h.a("GET", "user/mail") { _, u -> ok(mailView(u.mail)) }
        h.a("PUT", "user/mail") { r, u ->
            val host = r.str("smtp_host")?.trim().orEmpty(); val port = r.num("smtp_port")?.toInt() ?: 0
            val user = r.str("username")?.trim().orEmpty()
            val pw = r.str("password").orEmpty().ifEmpty { u.mail?.s("password").orEmpty() }
            when {
                host.isEmpty() || user.isEmpty() -> fail("SMTP 服务器和用户名不能为空")
                port !in 1..65535 -> fail("端口不对：$port")
                pw.isEmpty() -> fail("密码（授权码）不能为空")
                else -> {
                    u.mail = linkedMapOf("smtp_host" to host, "smtp_port" to port, "username" to user, "password" to pw,
                        "from_addr" to r.str("from_addr")?.trim().orEmpty().ifEmpty { user })
                    receipt(u, "channel", "绑定邮箱 $user"); ok(mailView(u.mail))
                }
            }
        }
        h.a("DELETE", "user/mail") { _, u -> u.mail = null; ok() }
        fun scView(k: String?) = obj("serverchan" to k?.let { mapOf("send_key_tail" to it.takeLast(4)) })
        h.a("GET", "user/serverchan") { _, u -> ok(scView(u.sendKey)) }
        h.a("PUT", "user/serverchan") { r, u ->
            val k = r.str("send_key")?.trim().orEmpty()
            if (k.length < 8 || !k.startsWith("SCT")) return@a fail("SendKey 不对：应以 SCT 开头")
            u.sendKey = k; receipt(u, "channel", "绑定 Server酱"); ok(scView(k))
        }
        h.a("DELETE", "user/serverchan") { _, u -> u.sendKey = null; ok() }

        // 替身不收费：账单只有本月，没有条目、没有付款
        h.a("GET", "user/bill") { _, _ ->
            ok(obj("month" to YearMonth.now().toString(), "items" to emptyList<Any>(), "usage_cost" to 0.0, "usage_tokens" to 0,
                "charge_total" to 0.0, "reconciled" to true))
        }
        h.a("GET", "user/receipts") { r, u ->
            if (r.query["verify"] == "1") {
                var prev = ""
                val broken = u.receipts.firstOrNull { c ->
                    val bad = c.s("prev_hash") != prev || c.s("hash") != chainHash(prev, c["seq"] as Long, c.s("kind"), c.s("title"), c.s("outcome"), c.s("created_at"))
                    prev = c.s("hash"); bad
                }
                ok(obj("ok" to (broken == null), "count" to u.receipts.size, "broken_at_seq" to broken?.get("seq")))
            } else {
                val limit = r.query["limit"]?.toIntOrNull() ?: 50
                ok(obj("receipts" to u.receipts.reversed().take(limit), "total" to u.receipts.size))
            }
        }
    }

    // ---------- 例行任务 ----------
    private fun routine(h: StubHttp) {
        /** 跑满 RUN_MS 的一轮记为完成。 */
        fun settle(j: Rec) {
            val started = j["started_at"] as? Long ?: return
            if (System.currentTimeMillis() - started < RUN_MS) return
            j.remove("started_at"); j["lastStatus"] = "done"; j["lastFinishedAt"] = started + RUN_MS; j["itemsNew"] = 0
        }
        fun open(u: U) = u.pending.filter { it.s("state") == "" }
        fun view(u: U, j: Rec) = j.filterKeys { it != "started_at" } + ("itemsPending" to open(u).count { it.s("job_id") == j.s("id") && it["acked"] != true })
        fun item(r: Req, u: U) = open(u).firstOrNull { it.s("id") == r.param("id") }

        h.a("GET", "routine/jobs") { _, u -> u.jobs.forEach { settle(it) }; ok(obj("jobs" to u.jobs.map { view(u, it) })) }
        h.a("GET", "routine/pending") { _, u -> ok(obj("pending" to open(u).map { it.filterKeys { k -> k != "state" } })) }
        h.a("POST", "routine/jobs/{id}/trigger") { r, u ->
            val j = u.jobs.firstOrNull { it.s("id") == r.param("id") } ?: return@a notFound("任务")
            settle(j)
            if (j["started_at"] != null) return@a ok(obj("status" to "busy"))
            if (j["enabled"] == false) return@a fail("任务已停用")
            j["started_at"] = System.currentTimeMillis(); j["lastStatus"] = "running"; j["lastRunId"] = "run-${++u.runSeq}"
            receipt(u, "routine", "手动跑「${j.s("name")}」"); ok(obj("status" to "started"))
        }
        h.a("POST", "routine/pending/{id}/ack") { r, u ->
            val p = item(r, u) ?: return@a notFound("待确认条目")
            val c = r.str("category")?.trim().orEmpty()
            if (c.isEmpty()) return@a fail("缺 category")
            p["acked"] = true; p["ack_category"] = c; ok()
        }
        h.a("POST", "routine/pending/{id}/approve") { r, u ->
            val p = item(r, u) ?: return@a notFound("待确认条目")
            p["state"] = "approved"; receipt(u, "routine", "入库「${p.s("title")}」"); ok()
        }
        h.a("POST", "routine/pending/{id}/reject") { r, u ->
            val p = item(r, u) ?: return@a notFound("待确认条目")
            p["state"] = "rejected"; p["reason"] = r.str("reason").orEmpty(); ok()
        }
    }
}
