package com.veldetec.baton.core.cloud

import android.util.Base64
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.net.CloudApiError
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.URLEncoder
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * motuo-cloud 客户端。
 */
class CloudClient(private val secure: SecureStore, private val kv: KvStore, private val scope: CoroutineScope) {
    companion object {
        /**
         * Form-style encoding turns spaces into "+", not "%20".
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    // access.exp：refreshLoop 用，别每 5min 解一次 JWT payload
    @Volatile private var accessExp: Long = 0
    // provider 列表缓存
    @Volatile private var providerCache: List<CloudProvider>? = null
    @Volatile private var providerCacheAt = 0L
    @Volatile private var refreshLoopStarted = false

    private val _user = MutableStateFlow<CloudUser?>(null); val user: MutableStateFlow<CloudUser?> get() = _user
    private val _loggedIn = MutableStateFlow(false); val loggedIn: StateFlow<Boolean> = _loggedIn
    private val _isAdmin = MutableStateFlow(false); val isAdmin: StateFlow<Boolean> = _isAdmin

    val notesDisabled = MutableStateFlow(false)
    val watchesTick = MutableStateFlow(0)
    val ready = MutableStateFlow(false)

    private val providerMu = Mutex(); private val recoverMutex = Mutex()
    private val readSent = HashSet<String>()

    private fun storeGet(k: String): String? = secure.get(k)
    private fun storeSet(k: String, v: String) {
        secure.put(k, v)
    }
    private fun storeDel(k: String) {
        secure.del(k)
    }

    fun bearer(): String? = storeGet("access_token")
    fun currentUserId(): String = _user.value?.id ?: "anon"

    private fun decodeJwtPayload(jwt: String): JsonObject? = try {
        // A token without a second dot-separated segment has no payload, so null is returned.
        val seg = jwt.split(".").getOrElse(1) { return null }
        // JWT segments are base64url without padding, hence these flags.
        json.parseToJsonElement(Base64.decode(seg, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).decodeToString()).jsonObject
    } catch (e: Exception) { null }

    /**
     * A missing, non-numeric or undecodable exp gives 0, which the refresh checks treat as "renew
     * now".
     */
    private fun decodeExp(jwt: String): Long = decodeJwtPayload(jwt)?.get("exp")?.jsonPrimitive?.content?.toLongOrNull() ?: 0

    private fun savePair(p: TokenPair) {
        storeSet("access_token", p.access_token)
        storeSet("refresh_token", p.refresh_token)
        storeSet("cloud_user", json.encodeToString(CloudUser.serializer(), p.user))
        _user.value = p.user; _loggedIn.value = true; _isAdmin.value = p.user.role == "admin"
        accessExp = decodeExp(p.access_token)
    }

    // 每 5min 检查一次，access 过期前 15min 内（或 exp 未知）即续期
    private fun startRefreshLoop() {
        if (refreshLoopStarted) return
        refreshLoopStarted = true
        scope.launch {
            while (isActive) {
                delay(5 * 60_000L)
                // The loop keeps running while logged out and resumes checks after the next login.
                if (_user.value == null) continue
                // JWT exp is in seconds, so it is scaled to milliseconds first. With exp = 1000 s
                // and now = 100000 ms, 1000000 − 100000 = 900000 ms, exactly 15 min, so no renewal
                // yet; 0 (unknown) always renews.
                if (accessExp == 0L || accessExp * 1000 - System.currentTimeMillis() < 15 * 60_000L) tryRecover()
            }
        }
    }

    fun onAppResume() {
        if (_user.value == null) return
        if (accessExp == 0L || accessExp * 1000 - System.currentTimeMillis() < 15 * 60_000L) scope.launch { tryRecover() }
    }

    // ---------- http ----------
    private suspend fun pairCall(path: String, body: String): TokenPair = try {
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url("${Conf.motuoUrl}/api/v1/auth$path")
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { res ->
                val env = parseEnvelope(res); val code = env?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
                // Success needs a 2xx status, envelope code 0 and a data field; a missing code
                // counts as failure. Without a message the error text falls back to the HTTP
                // status.
                if (!res.isSuccessful || code != 0 || env?.get("data") == null) throw CloudApiError(env?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${res.code}", res.code)
                json.decodeFromJsonElement(TokenPair.serializer(), env["data"]!!)
            }
        }
    } catch (e: Exception) {
        // 服务端错误原样抛出，其余一律视为网络不可用
        if (e is CloudApiError) throw e
        throw Exception("网络不可用")
    }

    /**
     * An empty or non-JSON body yields null, which the caller reports as a server error with the
     * status code.
     */
    private fun parseEnvelope(res: Response): JsonObject? = try { res.body?.string()?.takeIf { it.isNotEmpty() }?.let { json.parseToJsonElement(it).jsonObject } } catch (_: Exception) { null }

}
