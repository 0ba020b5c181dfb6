/*
 * Tracks agent sessions across repeated scans and alerts the user, with a notification and a
 * spoken line, when a tracked session ends or when new attention items appear. scanOnce does the
 * work under a mutex: it runs the attention probe, lists sessions, merges the active ones into the
 * stored watch map, and checks sessions that left the active list for a terminal state. Two JSON
 * values in kv carry state between scans: the watch map and the last seen attention ids. kick
 * starts the foreground service only when logged in, and ensurePolling schedules a 15-minute
 * periodic worker as a fallback.
 */
package com.veldetec.baton.core.notify

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.veldetec.baton.AppContainer
import com.veldetec.baton.StudioApp
import com.veldetec.baton.core.tasks.QueueFlusher
import com.veldetec.baton.ui.app.Shell
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

object TaskWatch {

    private const val kvKey = "baton.taskwatch.map"
    /** 仍在进行中的会话状态（done/failed/stopped 为终态）。 */
    private val ACTIVE_STATES = setOf("created", "queued", "planning", "running", "executing", "stopping")
    /**
     * ignoreUnknownKeys lets stored records and server payloads with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializes whole scans so one scan's load and save cannot interleave with another's and
     * overwrite its records.
     */
    private val mutex = Mutex()

    private fun load(): MutableMap<String, WatchRec> {
        val raw = StudioApp.container.kv.getString(kvKey) ?: return mutableMapOf()
        // Any decode failure yields an empty map, so a corrupt value silently resets tracking;
        // still-active sessions are re-added on the next scan.
        return try { json.decodeFromString<Map<String, WatchRec>>(raw).toMutableMap() } catch (_: Throwable) { mutableMapOf() }
    }

    private fun save(m: Map<String, WatchRec>) {
        StudioApp.container.kv.putString(kvKey, json.encodeToString(m))
    }

    /** 登录才起前台服务。 */
    fun kick(context: Context) {
        if (!StudioApp.container.cloud.loggedIn.value) return
        try { Log.i("TaskWatch", "kick: startForegroundService"); context.startForegroundService(Intent(context, TaskWatchService::class.java)) }
        catch (t: Throwable) { Log.w("TaskWatch", "kick failed", t) }
    }

    /** WorkManager 兜底轮询（15 分钟周期）。 */
    fun ensurePolling(context: Context) {
        try {
            // With KEEP, an already scheduled "task-poll" job stays as it is, so repeated calls do
            // not reset its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "task-poll", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(TaskPollWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        } catch (_: Throwable) {}
    }

    private val kvAttn = "baton.taskwatch.attn"

    /** 待拍板探测：只播报比上次新增的条目；首次只记基线，页面打开时静默。 */
    private suspend fun scanAttention(c: com.veldetec.baton.AppContainer) {
        val cur = runCatching { c.stafd.fetchAttention() }.getOrNull() ?: run {
            android.util.Log.w("TaskWatch", "attn: fetch failed"); return
        }
        // A missing, empty or undecodable stored value counts as no baseline.
        val prevIds = StudioApp.container.kv.getString(kvAttn)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
        // Current ids are saved before deciding what to announce, so each item is announced at
        // most once, even when muted.
        StudioApp.container.kv.putString(kvAttn, json.encodeToString(cur.map { it.id }))
        if (prevIds == null) { android.util.Log.i("TaskWatch", "attn: baseline ${cur.size} items"); return }   // 冷启基线不洪水
        // Example: stored [a,b], fetched [b,c,d] gives fresh [c,d]; c is announced with "共2件待你拍板".
        val fresh = cur.filter { it.id !in prevIds }
        if (fresh.isEmpty()) return
        if (Shell.attentionOpen.value) {   // 页面打开：不通知；id 已记下，关了也不补念
            android.util.Log.i("TaskWatch", "attn: ${fresh.size} fresh muted (page open)"); return
        }
        val first = fresh.first()
        android.util.Log.i("TaskWatch", "attn: announce ${fresh.size} fresh, head=${first.id}")
        com.veldetec.baton.core.notify.TaskNotify.postAttention(
            c.context, first.id, first.title,
            first.detail.ifEmpty { "共 ${fresh.size} 件待你拍板" })
        // 念第一条标题；多件时补一句共 N 件
        c.voiceOut.say(first.title + if (fresh.size > 1) "。共${fresh.size}件待你拍板" else "，等你拍板")
    }

    /** 一次扫描。返回仍在跟踪的任务数。 */
    suspend fun scanOnce(c: AppContainer): Int = mutex.withLock {
        // Probe failures are swallowed so session tracking still runs.
        runCatching { scanAttention(c) }   // 待拍板探测 + 播报(打开静默/关掉才念)
        val sessions = runCatching { c.stafd.listAllSessions() }.getOrElse {
            // 列表失败时不按 0 个处理，返回已记录的在跑数
            return loadGuardedCount()
        }
        val active = sessions.filter { s -> s.kind == "agent" && s.state in ACTIVE_STATES }
        val old = load()
        val now = LinkedHashMap<String, WatchRec>()
        for (s in active) {
            val id = s.id ?: continue
            val known = old[id]
            // Known sessions keep their resolved project info and only refresh the state; new ones
            // are resolved once, at a cost of one project list plus one call per project.
            now[id] = if (known != null) known.copy(st = s.state ?: "") else {
                val pr = resolveProject(c, id, s.goal)
                WatchRec(st = s.state ?: "", pid = pr[0], pn = pr[1], path = pr[2], ti = pr[3])
            }
        }
        // 上轮在跑、不在本轮 active 名单里 ⇒ 抓终态判败/完
        for ((id, was) in old) {
            // Only records that were active last round and are missing from this round's active
            // list are examined.
            if (was.st !in ACTIVE_STATES || id in now) continue
            val det = runCatching { c.stafd.fetchSessionBrief(id) }.getOrNull() ?: continue
            val st = det.state ?: ""
            val terminal = st in setOf("done", "failed", "stopped")
            // A non-terminal state carries the old record forward unchanged.
            if (!terminal) { now[id] = was; continue }   // 非终态保留，下轮再判
            // 终态会话：按需冲刷其排队内容，失败忽略
            runCatching { QueueFlusher.flushIfNeeded(id) }
            // 子任务：父会话仍在跑则不通知；取不到父会话或父已结束才通知
            if (!det.parent_sid.isNullOrEmpty()) {
                val parent = runCatching { c.stafd.fetchSessionBrief(det.parent_sid) }.getOrNull()
                // A suppressed child is left out of now, so it is never notified later, even after
                // the parent ends.
                if (parent != null && parent.state in ACTIVE_STATES) continue   // 抑掉，不进 now
            }
            val isSub = !det.parent_sid.isNullOrEmpty()
            // Falls back to the first 24 characters of the goal when no title was resolved.
            val baseTitle = was.ti.ifEmpty { (det.goal ?: "").take(24) }
            val tTitle = (if (isSub) "↳ " else "") + baseTitle
            // 该会话正在聊天页打开时不通知
            val viewing = Shell.agentSession.value?.sid == id
            if (!viewing) {
                TaskNotify.postTerminal(
                    c.context, id, tTitle, st, det.error,
                    was.pid, was.pn, was.path,
                )
                // 语音播报：完→“任务完成了” / 停→“任务停了” / 其余→“任务没跑成”
                val vo = when (st) { "done" -> "任务完成了，《$baseTitle》"; "stopped" -> "任务停了，《$baseTitle》"; else -> "任务没跑成，《$baseTitle》" }
                c.voiceOut.say(vo)
            }
            // 终态条目不进 now，之后不再跟踪
        }
        save(now)
        return now.size
    }

    /**
     * Counts only stored records whose last state is active.
     */
    private fun loadGuardedCount(): Int = load().values.count { it.st in ACTIVE_STATES }

    /**
     * Returns [project id, name, path, title] from the first project whose session list contains
     * sid; if none matches, the first three are empty and the title is the truncated goal.
     */
    private suspend fun resolveProject(c: AppContainer, sid: String, goal: String?): Array<String> {
        val fallback = (goal ?: "").take(24)
        val projects = runCatching { c.stafd.listProjects() }.getOrDefault(emptyList())
        for (p in projects) {
            val sess = runCatching { c.stafd.projectSessions(p.id) }.getOrDefault(emptyList())
            val hit = sess.firstOrNull { it.id == sid }
            if (hit != null) {
                return arrayOf(p.id, p.name, p.path, hit.title.ifEmpty { fallback })
            }
        }
        return arrayOf("", "", "", fallback)
    }
}
