package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.store.KvStore
import java.net.URLEncoder
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class CloudClient(
    private val kv: KvStore,
    private val scope: CoroutineScope,
    private val json: Json,
) {
    /** 免疲劳开关（以云端为准）。 */
    val notesDisabled = MutableStateFlow(false)

    /** 已上报过的 (kind|itemKey)，防同一条反复上报。 */
    private val readSent: HashSet<String> = HashSet()

    /** LLM 余额（GET /api/v1/user/balance）。失败返回 null。 */
    suspend fun llmBalance(): Double? {
        return try {
            val res = creq("${Conf.motuoUrl}/api/v1/user/balance")
            cj(res, BalanceData.serializer()).balance
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 上报"阅读某条"（fire-and-forget）。
     * 同一 (kind,itemKey) 只上报一次（readSent 去重）。无 bearer 跳过。
     */
    fun trackRead(itemKey: String, kind: String) {
        val dedupKey = "$kind|$itemKey"
        // HashSet is not thread-safe and trackRead may run on any caller thread, so add() is
        // guarded.
        synchronized(readSent) {
            // The key is recorded before the bearer check and before the POST, so a read skipped
            // for no bearer or lost to a failed request is never sent again by this instance.
            if (!readSent.add(dedupKey)) return
        }
        bearer() ?: return
        scope.launch {
            try {
                val url = "${Conf.motuoUrl}/api/v1/reads"
                val body = json.encodeToString(
                    ReadBody.serializer(),
                    ReadBody(itemKey, kind, "open"),
                )
                val res = creq(url, "POST", body)
                res.close()
            } catch (e: Exception) { /* 静默：不阻断流程 */ }
        }
    }

    /** 读本地缓存的免疲劳开关（即时，不等网络）。 */
    fun readCachedNotesDisabled(): Boolean = kv.getString("baton.notes_disabled") == "on"

    fun cacheNotesDisabled(v: Boolean) {
        kv.putString("baton.notes_disabled", if (v) "on" else "off")
    }

    /** 从云端刷新免疲劳开关并落缓存。失败静默（保留本地缓存）。 */
    suspend fun refreshNotesPref() {
        try {
            val p = getPreferences()
            // A null notes_disabled counts as false.
            notesDisabled.value = p.notes_disabled == true
            cacheNotesDisabled(notesDisabled.value)
        } catch (e: Exception) {
            // 静默：离线/未登录不影响使用，保留现有状态
        }
    }

    /** 写云端免疲劳开关并落缓存。失败抛给调用方。
     *  时间字段带上已有偏好的值（默认兜底），只改 notes_disabled。 */
    suspend fun saveNotesDisabled(v: Boolean) {
        val cur = try { getPreferences() } catch (e: Exception) { null }
        // An empty or missing time falls back to its default, so the PUT always carries all four
        // times.
        val morning = cur?.morning_time?.takeIf { it.isNotEmpty() } ?: "08:00"
        val evening = cur?.evening_time?.takeIf { it.isNotEmpty() } ?: "18:00"
        val sa = cur?.stock_am_time?.takeIf { it.isNotEmpty() } ?: "08:30"
        val sp = cur?.stock_pm_time?.takeIf { it.isNotEmpty() } ?: "12:30"
        // If the PUT throws, the state flow and cache below stay unchanged; local state moves only
        // after the server accepts.
        putPreferences(
            PreferencesPut(morning, evening, sa, sp, notes_disabled = v),
        )
        notesDisabled.value = v
        cacheNotesDisabled(v)
    }

    // ---------------- 用户 quota（/api/v1/user/quota） ----------------

    suspend fun fetchQuota(): QuotaView = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/user/quota")
        cj(res, QuotaView.serializer())
    }

    /** 写用户月预算。 */
    suspend fun saveQuota(monthlyBudget: Double): QuotaView = guard {
        val res = creq(
            "${Conf.motuoUrl}/api/v1/user/quota",
            "PUT",
            json.encodeToString(QuotaPut.serializer(), QuotaPut(monthlyBudget)),
        )
        cj(res, QuotaView.serializer())
    }

    // ---------------- 邮件（/api/v1/user/mail） ----------------

    suspend fun fetchMail(): MailView = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/user/mail")
        cj(res, MailData.serializer()).mail
    }

    companion object {
        fun urlEnc(s: String): String =
            URLEncoder.encode(s, "UTF-8")
    }
}
