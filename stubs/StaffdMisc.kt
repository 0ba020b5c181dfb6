// staffd 替身（测试与本地运行用，不是真服务）的其余数据调用：注意事项、用户状态、线程与排期、信息流、
// 用量、执行卡、定时任务。
package com.veldetec.baton.stubs

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun miscRoutes(h: StubHttp) {
    h.on("GET", "attention") { json(obj("items" to attention.values.toList())) }
    h.on("POST", "attention/{id}/answer") { r ->
        val item = attention.remove(r.param("id")) ?: return@on err(404, "这条已经处理过了")
        json(obj("ok" to true, "id" to item["id"], "answer" to r.str("answer").orEmpty(), "verdict" to r.str("verdict").orEmpty()))
    }

    // 用户状态：按 updated_at 后写者赢；value "" 是删除，留作墓碑以便别的设备也删掉。
    h.on("GET", "state") { json(obj("rows" to state.values.toList())) }
    h.on("POST", "state") { r ->
        var applied = 0
        for (row in (r.json["rows"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()) {
            fun f(k: String) = (row[k] as? JsonPrimitive)?.content.orEmpty()
            val at = (row["updated_at"] as? JsonPrimitive)?.longOrNull ?: 0L
            val slot = f("kind") + "\u0000" + f("key")
            val cur = state[slot]
            if (cur != null && at < (cur["updated_at"]!!.jsonPrimitive.longOrNull ?: 0L)) continue
            state[slot] = obj("kind" to f("kind"), "key" to f("key"), "value" to f("value"), "updated_at" to at)
            applied++
        }
        json(obj("applied" to applied))
    }

    h.on("GET", "threads") {
        json(obj("threads" to threads.map { (id, t) ->
            sobj("id" to id, "scenario" to t["scenario"], "schedule" to t["at_times"]?.let { obj("at_times" to it, "enabled" to true) })
        }))
    }
    h.on("PUT", "threads/{id}/schedule") { r ->
        val t = threads[r.param("id")] ?: return@on err(404, "线程不在了")
        val times = r.strList("at_times")
        if (times.any { runCatching { LocalTime.parse(it) }.isFailure }) return@on err(400, "时间要写成 HH:MM")
        t["at_times"] = times
        val zone = ZoneId.systemDefault()
        val next = times.flatMap { listOf(LocalDate.now(), LocalDate.now().plusDays(1)).map { d -> LocalDateTime.of(d, LocalTime.parse(it)) } }
            .map { it.atZone(zone).toEpochSecond() }.filter { it > secs() }.minOrNull()
        json(obj("ok" to true, "schedule" to sobj("at_times" to times, "next_run_at" to next)))
    }
    // 交接：话记到该线程上（线程 id 来自 motuo 的简报，未见过的就地建一个）。
    h.on("POST", "threads/{id}/handoff") { r ->
        val text = r.str("text").orEmpty()
        if (text.isBlank()) return@on err(400, "text 不能为空")
        val t = threads.getOrPut(r.param("id")) { mutableMapOf("scenario" to "") }
        t["handoffs"] = (t["handoffs"] as? List<*>).orEmpty() + text
        json(obj("ok" to true, "injected_into" to listOf(r.param("id"))))
    }

    h.on("GET", "digest/feed_items") { r ->
        val subs = r.query["subs"]?.split(',')?.filter { it.isNotEmpty() }?.toSet()
        val all = FEED.filter { it ->
            val ch = it["channel"]?.jsonPrimitive?.content
            fun f(k: String) = it[k]?.jsonPrimitive?.content
            (r.query["channel"].isNullOrEmpty() || ch == r.query["channel"]) &&
                (r.query["subscription_id"].isNullOrEmpty() || f("subscription_id") == r.query["subscription_id"]) &&
                // subs and watch_user together: the subscribed sources' items plus the user's watch items.
                (if (subs == null) r.query["watch_user"].isNullOrEmpty() || ch == "watch"
                else f("subscription_id") in subs || (!r.query["watch_user"].isNullOrEmpty() && ch == "watch"))
        }
        val offset = r.query["offset"]?.toIntOrNull() ?: 0
        val limit = r.query["limit"]?.toIntOrNull() ?: 40
        json(obj("items" to all.drop(offset).take(limit), "total" to all.size))
    }
    h.on("POST", "digest/watch/close") { r ->
        val id = r.str("watch_id") ?: return@on err(400, "缺 watch_id")
        val topic = FEED.firstOrNull { it["watch_id"]?.jsonPrimitive?.content == id }?.get("watch_topic")?.jsonPrimitive?.content ?: id
        json(obj("ok" to true, "note" to obj("id" to id, "title" to "追踪「$topic」的收尾小结")))
    }

    h.on("GET", "usage") {
        val day = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.systemDefault())
        val ss = spent.values
        fun cost(t: Long) = t * 0.000002
        json(obj(
            "days" to ss.groupBy { day.format(java.time.Instant.ofEpochSecond(it.created)) }.map { (d, l) ->
                val t = l.sumOf { it.tokens }
                obj("date" to d, "tokens" to t, "cost" to cost(t), "estimated" to false, "cache_pct" to 0, "sessions" to l.size)
            },
            "items" to ss.map {
                obj("id" to it.id, "ts" to it.updated, "created_at" to it.created, "kind" to it.kind, "state" to it.state,
                    "terminal" to it.terminal, "goal" to it.goal, "tokens" to it.tokens, "usage_recorded" to true, "cost" to cost(it.tokens),
                    "estimated" to false, "cache_pct" to 0, "models" to listOf(obj("instance_id" to "cloud", "name" to "云端大脑",
                        "model_id" to "stub-model", "calls" to it.turns, "prompt" to it.tokens * 2 / 3, "completion" to it.tokens / 3,
                        "cached" to 0, "cache_pct" to 0, "cost" to cost(it.tokens), "priced" to true)))
            },
        ))
    }

    // 执行卡（邮件、监控）：待确认的卡确认或取消一次；再来一次是「处理过」，不认识的是「作废」。
    for (kind in listOf("email", "monitor")) for (op in listOf("confirm", "cancel")) h.on("POST", "exec/$kind/{id}/$op") { r ->
        when (cards[r.param("id")]) {
            null -> json(obj("ok" to false, "error" to "这张卡已作废"))
            "pending" -> {
                cards[r.param("id")] = op
                json(obj("ok" to true, "note" to if (op == "cancel") "已取消" else if (kind == "email") "邮件已发出" else "监控已上线"))
            }
            else -> json(obj("ok" to false, "error" to "这张卡已经处理过了"))
        }
    }

    // 托管监控（卡上「上线/取消」的另一条路）：再确认一次回 409。
    h.on("POST", "monitors/{id}/confirm") { r ->
        when (cards[r.param("id")]) {
            null -> err(404, "这张卡已作废")
            "pending" -> { cards[r.param("id")] = "confirm"; json(obj("ok" to true)) }
            else -> err(409, "已经上线了")
        }
    }
    h.on("DELETE", "monitors/{id}") { r ->
        if (cards.put(r.param("id"), "cancel") == null) { cards.remove(r.param("id")); return@on err(404, "这张卡已作废") }
        json(obj("ok" to true))
    }

    h.on("POST", "recurring/from-session/{sid}") { r ->
        val s = sessions[r.param("sid")] ?: return@on json(obj("ok" to false, "error" to "会话不在了"), 404)
        val secs = r.num("interval_secs")?.toLong()?.takeIf { it > 0 } ?: 604800L
        val id = StaffdStub.id("rec")
        recurring[id] = mutableMapOf("id" to id, "name" to s.goal.take(20), "goal" to s.goal, "enabled" to true, "interval_secs" to secs,
            "interval_human" to if (secs % 604800 == 0L) "每 ${secs / 604800} 周" else "每 ${secs / 3600} 小时",
            "next_run_at" to secs() + secs, "last_result" to "", "monthly_budget" to 0, "month_spent" to 0,
            "proposalId" to StaffdStub.id("prop"), "session_id" to s.id)
        json(obj("ok" to true, "task" to obj("id" to id)))
    }
    h.on("GET", "recurring") { json(obj("ok" to true, "tasks" to recurring.values.toList())) }
    for (op in listOf("pause", "resume")) h.on("POST", "recurring/{id}/$op") { r ->
        val t = recurring[r.param("id")] ?: return@on json(obj("ok" to false, "error" to "没有这个定时任务"), 404)
        t["enabled"] = op == "resume"
        json(obj("ok" to true))
    }
    // 取消按 proposalId（也认 id）。
    h.on("POST", "recurring/{id}/cancel") { r ->
        val t = recurring.values.firstOrNull { it["proposalId"] == r.param("id") || it["id"] == r.param("id") }
            ?: return@on json(obj("ok" to false, "error" to "没有这个定时任务"), 404)
        recurring.remove(t["id"])
        json(obj("ok" to true))
    }
}

/** 信息流：按 motuo 替身演示数据（stubs/motuo-data.json 或 -Dbaton.stubData）里的订阅生成，另加一个追踪；新采到的排最前。 */
internal val FEED: MutableList<JsonObject> by lazy {
    val t0 = System.currentTimeMillis() / 1000
    fun at(i: Int) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(java.time.Instant.ofEpochSecond(t0 - i * 1800L).atZone(ZoneId.systemDefault()))
    val subs = Json.parseToJsonElement(File(System.getProperty("baton.stubData") ?: "stubs/motuo-data.json").readText())
        .jsonObject["subscriptions"]!!.jsonArray.map { it.jsonObject }
    val items = subs.flatMap { sub ->
        fun f(k: String) = sub[k]?.jsonPrimitive?.content.orEmpty()
        val stock = f("type") == "stock"
        (0 until if (stock) 8 else 60).map { i ->
            sobj("subscription_id" to f("id"), "source" to f("name"), "channel" to (if (stock) "stock" else null), "title" to "${f("name")} 第 ${i + 1} 条",
                "url" to "https://example.com/${f("id")}/$i", "published_at" to at(i), "summary" to "替身生成的摘要（${f("name")}）。",
                "collected_at" to at(i), "stock_name" to (if (stock) f("name") else null))
        }
    }
    val watch = (0 until 5).map { i ->
        sobj("subscription_id" to "watch", "source" to "追踪", "channel" to "watch", "title" to "追踪命中 ${i + 1}",
            "url" to "https://example.com/watch/$i", "published_at" to at(i), "summary" to "替身追踪命中。", "watch_id" to "w-1", "watch_topic" to "新能源")
    }
    CopyOnWriteArrayList((items + watch).sortedByDescending { it["published_at"]!!.jsonPrimitive.content })
}
