package com.veldetec.baton.data

import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.store.KvStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatRepository(
    private val kv: KvStore,
    private val staffd: StaffdClient,
    private val boost: SearchBoost,
    private val scope: CoroutineScope,
) {
    val msgs = MutableStateFlow<List<ChatMsg>>(emptyList())
    private var streamJob: Job? = null
    private var lastSeq: Long = 0L
    private var sid: String? = null
    private var lastSentText: String? = null
    // ── 会话：会话列表 / 切换 / 删除 ──
    val showSessions = MutableStateFlow(false)
    val sessionList = MutableStateFlow<List<SessionMeta>?>(null)  // null=没拉过；空=没有会话
    val sessionErr = MutableStateFlow("")
    val loadingSession = MutableStateFlow(false)

    /** 切到另一场会话。 */
    fun switchSession(id: String) {
        // Picking the session already open only closes the panel, with no refetch.
        if (id == sid) { showSessions.value = false; return }
        // Ignore taps while a switch is in flight, so two fetches cannot race to overwrite msgs
        // and sid.
        if (loadingSession.value) return
        loadingSession.value = true
        scope.launch {
            try {
                // Fetch happens before any teardown, so if it throws, the current stream, messages
                // and sid are left untouched and only sessionErr is set.
                val (hist, seq) = staffd.fetchChatSession(id)
                // 旧流+旧后台协程+思考计时一并收掉再进
                streamJob?.cancel(); streamJob = null; stopThinkTimer()
                dropStream(); busy.value = false; err.value = ""
                setSid(id)
                lastSeq = seq     // 只追"打开之后的新动静"，历史不重放
                // 非 user 的 role 一律当小元（assistant）
                msgs.value = hist.map {
                    ChatMsg(role = if (it.role != "user") "assistant" else "user",
                        text = it.text, ts = it.ts, image = it.image)
                }
                persist(); showSessions.value = false
                // 最后一条是用户的 → 小元还在想，续上思考态
                if (msgs.value.lastOrNull()?.role == "user") {
                    // Remember the pending user text so the resumed thinking state has the same
                    // input as a freshly sent message.
                    lastSentText = msgs.value.last().text
                    busy.value = true; armWatchdog()
                    thinkLabel.value = "小元正在想…"; startThinkTimer()
                }
                openStream()
            } catch (e: Exception) {
                sessionErr.value = e.message ?: "这场会话切不过去"
            } finally {
                loadingSession.value = false
            }
        }
    }

    fun isCurrentSession(id: String) = id == sid

    /** 用户确认后真删：服务端删除 → 列表剔除；删的是当前会话就丢掉当前会话。 */
    fun deleteSessionConfirmed(id: String) {
        scope.launch {
            try {
                staffd.deleteChatSession(id)
                // A list never fetched stays null rather than becoming empty, keeping "not loaded"
                // distinct from "no sessions".
                sessionList.value = sessionList.value?.filterNot { it.id == id }
                if (id == sid) dropCurrent()
                boost.dropSession(id)
            } catch (e: Exception) {
                sessionErr.value = e.message ?: "这场会话删不掉"
            }
        }
    }

    /** 清本机会话缓存，丢掉当前会话，清空 boost。 */
    fun wipeLocal() { kv.remove(storeKey()); dropCurrent(); boost.wipe() }
}
