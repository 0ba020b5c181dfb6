/*
 * Turns staffd events into timeline entries and side state for a task view. reduceEvent dispatches
 * on the event kind. User echoes confirm matching pending or failed bubbles, and tool events are
 * parsed by toolRunOf and appended through pushTool. Plans and artifacts go into the caller's
 * MutableState holders, and state transitions stamp the run's start and end times. The data
 * helpers read typed fields from the event's JSON map, falling back to empty, zero or null.
 * actsLabel and the path helpers turn runs and file paths into display text.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.staffd.StaffdEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// ─── 呈现文案表 ───
// 工具原名不进 UI：识别得出的改写成白话（值 = 计数→“…”），
// 未列入的（含将来新工具）走通用文案

// 计数 → 某工具的白话短语
internal val TOOL_PHRASES: Map<String, (Int) -> String> = mapOf(
    "run_cmd" to { n -> "执行命令 $n 次" },
    "list_files" to { n -> "翻了 $n 个目录" },
    "read_file" to { n -> "读了 $n 个文件" },
    "write_file" to { n -> "改了 $n 个文件" },
    "mkdir" to { n -> "建了 $n 个文件夹" },
    "delete" to { n -> "删了 $n 个文件" },
    "rename" to { n -> "改名 $n 处" },
    "web_search" to { n -> "搜索了 $n 次" },
    "web_fetch" to { n -> "查看了 $n 个网页" },
    "code.exec" to { n -> "跑了 $n 次脚本" },
    "screen_shot" to { n -> "截了 $n 次屏" },
    "mouse" to { n -> "动了 $n 次鼠标" },
    "keyboard" to { n -> "敲了 $n 次键盘" },
)

/**
 * A missing or non-array items field gives an empty list. Non-object elements and blank texts are
 * dropped, and any status other than done or doing becomes pending.
 */
internal fun planItemsOf(ev: StaffdEvent): List<PlanItem> {
    val arr = ev.data["items"] as? JsonArray ?: return emptyList()
    return arr.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val text = (o["text"] as? JsonPrimitive)?.content.orEmpty().trim()
        if (text.isEmpty()) return@mapNotNull null
        val status = when ((o["status"] as? JsonPrimitive)?.content) {
            "done" -> "done"; "doing" -> "doing"; else -> "pending"
        }
        PlanItem(text, status)
    }
}

/**
 * A missing key or a non-primitive value, such as an object or an array, reads as an empty string.
 */
internal fun dataStr(ev: StaffdEvent, key: String): String = (ev.data[key] as? JsonPrimitive)?.content.orEmpty()

/**
 * A non-integer value such as "1.5" or "abc" reads as 0, the same as a missing key.
 */
internal fun dataLong(ev: StaffdEvent, key: String): Long =
    (ev.data[key] as? JsonPrimitive)?.longOrNull ?: 0L

/**
 * Returns null rather than false when the key is missing or unparsable, so callers can tell
 * absence from an explicit false.
 */
internal fun dataBoolOpt(ev: StaffdEvent, key: String): Boolean? =
    (ev.data[key] as? JsonPrimitive)?.booleanOrNull

// task_user 事件带的粘贴图路径（只取字符串项）
internal fun dataImages(ev: StaffdEvent): List<String> =
    (ev.data["images"] as? JsonArray)?.mapNotNull { el ->
        (el as? JsonPrimitive)?.takeIf { it.isString }?.content
    } ?: emptyList()

/**
 * ok defaults to true, so only an explicit false marks a failed run. path keeps only string
 * values, trimmed, and reduceEvent uses it for artifact tracking.
 */
internal fun toolRunOf(ev: StaffdEvent): ToolRun {
    val tool = dataStr(ev, "tool")
    val body = dataStr(ev, "body")
    val detail = ev.text.ifEmpty { dataStr(ev, "detail") }.ifEmpty { "动了一下" }
    val ok = (ev.data["ok"] as? JsonPrimitive)?.booleanOrNull ?: true
    // 截屏：文件名从回执 JSON 的 image 提出（无图/畸形留空）
    val shotImg = if (tool == "screen_shot") shotNameOf(body) else ""
    val path = (ev.data["path"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim().orEmpty()
    return ToolRun(tool, detail, body, ok, shotImg, path)
}

// 截屏回执 body（{"ok":true,"image":"x.png",...}）→ 文件名；仅放行
// png 文件名（防路径拼接逃逸，畸形一律 ""）
internal fun shotNameOf(body: String): String {
    // Parse errors, and an image field that is not a primitive, are caught by runCatching and give
    // "".
    if (body.isEmpty()) return ""
    val name = runCatching {
        (Json.parseToJsonElement(body) as? JsonObject)?.get("image")?.jsonPrimitive?.content
    }.getOrNull() ?: return ""
    // The whole name must be word characters or hyphens plus .png. "shot-1.png" passes, while
    // "../a.png" and "a.PNG" give "".
    return if (name.matches(Regex("[\\w-]+\\.png"))) name else ""
}

// 合并格的标题行文案（单条=该条原句；多条=各工具白话短语拼接）
internal fun actsLabel(runs: List<ToolRun>): String {
    // With an empty list, counts stays empty and the fallback text is returned.
    if (runs.size == 1) return runs[0].detail
    val counts = linkedMapOf<String, Int>()
    // A linked map keeps first-seen order. For example, read_file, run_cmd, read_file gives "读了 2
    // 个文件 · 执行命令 1 次".
    runs.forEach { counts[it.tool] = (counts[it.tool] ?: 0) + 1 }
    if (counts.isEmpty()) return "干了点活"
    return counts.entries.joinToString(" · ") { (tool, n) ->
        val f = TOOL_PHRASES[tool]
        if (f != null) f(n) else "调用了 $n 次工具"   // 未识别工具：通用文案
    }
}

/**
 * Trailing and repeated slashes are skipped, so "a/b/" gives "b". A string made only of slashes
 * comes back unchanged.
 */
internal fun basenameOf(p: String): String = p.split('/').filter { it.isNotEmpty() }.lastOrNull() ?: p

// 按扩展名给文件卡选 emoji 图标（图片 / 其他文件）
internal fun artiIconOf(p: String): String =
    if (Regex("\\.(png|jpe?g|gif|webp|bmp|svg)$", RegexOption.IGNORE_CASE).containsMatchIn(p)) "🖼️" else "📄"

// 小写扩展名（无则空串）："a/b.PDF" → "pdf"
internal fun artiExtOf(p: String): String = basenameOf(p).substringAfterLast('.', "").lowercase()

/**
 * Only the final entry is checked, so any other entry between tool events starts a new cell.
 */
internal fun pushTool(list: MutableList<UiEntry>, run: ToolRun) {
    val last = list.lastOrNull()
    if (last is ActsEntry) {
        last.runs.add(run)
    } else {
        list.add(ActsEntry().also { it.runs.add(run) })
    }
}

// ─── 时间线 reducer（历史回放 + 实时流同口径） ───

internal fun phaseOf(to: String): String = if (to == "running") "executing" else to

internal val TERMINAL_TOS = setOf("done", "failed", "stopped")

// 一个事件→时间线条目。历史回放与实时流共用此套，保证两条路径渲染如一。
// state_changed / task_state 取 to 记录本轮开始与结束时间。
internal fun reduceEvent(
    list: MutableList<UiEntry>,
    ev: StaffdEvent,
    live: Boolean,
    runStartTs: MutableState<Long>,
    runEndTs: MutableState<Long>,
    plan: MutableState<List<PlanItem>?>,
    artifacts: MutableState<List<Pair<String, Long>>>,
) {
    // Kinds not listed here are ignored, and entries are only ever appended, never removed.
    when (ev.kind) {
        "task_user" -> {
            // 实时回声：已有同文的待确认（pending）或发送失败（bad）条目则就地确认，
            // 有图时补上图片；否则新增一条
            val imgs = dataImages(ev)
            // Matching happens only in live mode, so during history replay every task_user adds a
            // new entry. The first match in list order wins.
            val bubble = list.filterIsInstance<UserEntry>().firstOrNull {
                live && it.pending && it.text == ev.text
            }
            // Images are replaced only when the event carries some, otherwise the bubble's
            // existing images stay.
            if (bubble != null) { bubble.pending = false; if (imgs.isNotEmpty()) bubble.images = imgs }
            else {
                val bounce = list.filterIsInstance<UserEntry>().firstOrNull {
                    live && it.bad && it.text == ev.text
                }
                if (bounce != null) { bounce.pending = false; bounce.bad = false; if (imgs.isNotEmpty()) bounce.images = imgs }
                else list.add(UserEntry(ev.text, imgs, false, ts = ev.ts))
            }
        }
        "task_note" -> list.add(NoteEntry(ev.text))
        "task_plan" -> {
            val parsed = planItemsOf(ev)
            // An empty or unparsable plan leaves the previous plan in place.
            if (parsed.isNotEmpty()) plan.value = parsed
        }
        "task_tool" -> {
            // 工具事件：接到最后一条 ActsEntry，否则起新格
            val run = toolRunOf(ev)
            // 成功写文件 = 产出：按路径去重后追加到末尾
            if (run.tool == "write_file" && run.ok && run.path.isNotEmpty()) {
                // Rewriting a path moves it to the end with the event time:
                // [(a,1),(b,2)] plus a write of a at 3 gives [(b,2),(a,3)].
                artifacts.value = artifacts.value.filterNot { it.first == run.path } +
                    (run.path to ev.ts)
            }
            // Runs after the artifact update, so every tool event reaches the timeline whether or
            // not it produced a file.
            pushTool(list, run)
        }
        "state_changed", "task_state" -> {
            val to = dataStr(ev, "to")
            // Timestamps of zero or less are skipped so they cannot overwrite a real time. A later
            // running event replaces the start time.
            if (to == "running" && ev.ts > 0) runStartTs.value = ev.ts
            if (to in TERMINAL_TOS && ev.ts > 0) runEndTs.value = ev.ts
        }
        "task_message" -> list.add(AssistantEntry(ev.text, ev.ts))
        "task_proposal", "task_ask" -> {
            // 选项去空白、丢空项，最多取前 4 个
            val raw = (ev.data["options"] as? JsonArray).orEmpty()
                .map { ((it as? JsonPrimitive)?.content.orEmpty()).trim() }
                .filter { it.isNotEmpty() }
            // Trimming and filtering come before the cap, so ["a", " ", "b", "c", "d", "e"] yields
            // a, b, c, d.
            val opts = raw.take(4)
            list.add(AskEntry(text = ev.text.trim(), options = opts, proposal = ev.kind == "task_proposal"))
        }
        "task_failed" -> list.add(FailedEntry(ev.text))
        "error" -> list.add(FailedEntry(ev.text.ifEmpty { dataStr(ev, "error") }))
    }
}
